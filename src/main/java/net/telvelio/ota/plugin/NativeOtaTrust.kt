/*
 * Holds a pinned endpoint, app id, runtime version and at most two `kid:key` entries;
 * parsePublicKeys builds that key list from JSON, and accepts requires exact matches on all three
 * strings plus a known kid.
 */
package net.telvelio.ota.plugin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Native pinned trust for remote OTA. Public keys are stored as `kid:publicKey` entries.
 */
data class NativeOtaTrust(
    val endpoint: String,
    val appId: String,
    val runtimeVersion: String,
    val publicKeys: List<String>
) {
    companion object {
        private val KID = Regex("^[A-Za-z0-9._-]+$")
        private val ED25519_PUBLIC_KEY = Regex("^[A-Za-z0-9_-]{43}$")

        /** Parses key entries, keeping the first valid entry per kid and at most two entries. */
        fun parsePublicKeys(json: String): List<String> {
            val array = JSONArray(json)
            val seen = mutableSetOf<String>()
            // Entries may be objects or "kid:key" strings, and a string without ':' gets an empty
            // key, which fails the regex. seen.add runs last, so an invalid entry never claims its
            // kid. For example, three valid kids keep only the first two.
            return (0 until array.length()).mapNotNull { index -> when (val value = array.get(index)) {
                is JSONObject -> value.optString("kid").trim() to value.optString("publicKeyB64").trim()
                is String -> value.trim().let { it.substringBefore(':').trim() to it.substringAfter(':', "").trim() }
                else -> null
            }?.takeIf { (kid, key) ->
                kid.matches(KID) && key.matches(ED25519_PUBLIC_KEY) && seen.add(kid)
            }?.let { (kid, key) -> "$kid:$key" } }.take(2)
        }
    }

    /**
     * Only the kid part is compared here; the key text is not checked.
     */
    fun accepts(endpoint: String, appId: String, runtimeVersion: String, kid: String): Boolean =
        endpoint == this.endpoint &&
            appId == this.appId &&
            runtimeVersion == this.runtimeVersion &&
            publicKeys.any { it.substringBefore(':') == kid }
}
