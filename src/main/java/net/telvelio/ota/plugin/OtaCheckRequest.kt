/*
 * Holds the identifiers sent with an update check, and toJson copies each one into a new
 * JSONObject under a key named after its property. Only appUserId is written conditionally,
 * depending on which slot variant it holds.
 */
package net.telvelio.ota.plugin

import org.json.JSONObject

/** Tri-state request slot for `appUserId`: not-set omits the wire key, explicit-clear
 *  emits `null`, and value emits the string. */
data class OtaCheckRequest(
    val platform: String,
    val appVersion: String,
    val nativeBuild: Int,
    val runtimeVersion: String,
    val currentBundleVersion: String,
    val deviceId: String,
    val locale: String,
    val deviceModel: String,
    val osVersion: String,
    val appUserId: OtaAppUserIdSlot = OtaAppUserIdSlot.NeverSet,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("platform", platform)
        put("appVersion", appVersion)
        put("nativeBuild", nativeBuild)
        put("runtimeVersion", runtimeVersion)
        put("currentBundleVersion", currentBundleVersion)
        put("deviceId", deviceId)
        put("locale", locale)
        put("deviceModel", deviceModel)
        put("osVersion", osVersion)
        // Binding the slot lets the Value branch read slot.value through a smart cast.
        // JSONObject.NULL is used because org.json's put with a plain null removes the key instead
        // of writing null.
        when (val slot = appUserId) {
            is OtaAppUserIdSlot.NeverSet -> { /* omit */ }
            is OtaAppUserIdSlot.ExplicitClear -> put("appUserId", JSONObject.NULL)
            is OtaAppUserIdSlot.Value -> put("appUserId", slot.value)
        }
    }
}
