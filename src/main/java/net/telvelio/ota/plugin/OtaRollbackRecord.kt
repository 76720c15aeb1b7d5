/*
 * Round-trips a rollback tally, its latest reason and its time through a JSON object keyed count,
 * lastReason and lastAt.
 */
package net.telvelio.ota.plugin

import org.json.JSONObject

/**
 * Rollback count with the most recent reason and timestamp.
 */
data class OtaRollbackRecord(
    val count: Int,
    val lastReason: String,
    val lastAt: Long,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("count", count)
        put("lastReason", lastReason)
        put("lastAt", lastAt)
    }

    companion object {
        /**
         * Uses the opt getters, so a missing count or lastAt reads as 0 instead of throwing.
         */
        fun fromJson(obj: JSONObject): OtaRollbackRecord = OtaRollbackRecord(
            count = obj.optInt("count"),
            lastReason = obj.optString("lastReason"),
            lastAt = obj.optLong("lastAt"),
        )
    }
}
