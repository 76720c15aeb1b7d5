/*
 * Parses a check response. A missing, null or non-object update gives a null descriptor; otherwise
 * OtaUpdateDescriptor.fromJson builds it. revertToBuiltIn is false when absent.
 */
package net.telvelio.ota.plugin

import org.json.JSONObject

data class OtaCheckResponse(
    val update: OtaUpdateDescriptor?,
    val revertToBuiltIn: Boolean = false,
) {
    companion object {
        fun fromJson(obj: JSONObject): OtaCheckResponse {
            val updateJson = if (obj.isNull("update")) null else obj.optJSONObject("update")
            val update = updateJson?.let { OtaUpdateDescriptor.fromJson(it) }
            val revertToBuiltIn = obj.optBoolean("revertToBuiltIn", false)
            return OtaCheckResponse(update, revertToBuiltIn)
        }
    }
}
