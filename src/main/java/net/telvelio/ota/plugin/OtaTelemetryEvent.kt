/*
 * Holds one OTA telemetry event and turns it into a JSON string. Each new instance gets its own
 * timestamp and generateUlid() id when constructed, and copy() keeps both unless they are passed
 * again.
 */
package net.telvelio.ota.plugin

import org.json.JSONException
import org.json.JSONObject

/**
 * Serializes to `{ clientEventId, eventType, occurredAt }`
 * plus optional `bundleId`, `fromBundleVersion`, `toBundleVersion`, `durationMs`, `reason`, `attempt`.
 */
data class OtaTelemetryEvent(
    val type: OtaTelemetryEventType,
    val appId: String,
    val deviceId: String,
    val bundleId: String? = null,
    val fromBundleVersion: String? = null,
    val toBundleVersion: String? = null,
    val durationMs: Long? = null,
    val reason: String? = null,
    val attempt: Int? = null,
    val occurredAtMs: Long = System.currentTimeMillis(),
    val clientEventId: String = generateUlid(),
) {
    /**
     * Any JSONException from JSONObject.put is passed on to the caller, not caught here.
     */
    @Throws(JSONException::class)
    fun toJsonString(): String {
        val o = JSONObject()
        o.put("clientEventId", clientEventId)
        // The enum's wire string is written, not the constant name, so DownloadStarted goes out as
        // "download_started".
        o.put("eventType", type.wire)
        o.put("occurredAt", formatIso8601Utc(occurredAtMs))
        // Each optional field is written only when non-null, so a missing value leaves out the key
        // rather than storing JSON null.
        bundleId?.let { o.put("bundleId", it) }
        fromBundleVersion?.let { o.put("fromBundleVersion", it) }
        toBundleVersion?.let { o.put("toBundleVersion", it) }
        durationMs?.let { o.put("durationMs", it) }
        reason?.let { o.put("reason", it) }
        attempt?.let { o.put("attempt", it) }
        return o.toString()
    }
}
