/*
 * Builds an update descriptor from a JSON object, reading required fields strictly and turning
 * absent optional fields into null.
 */
package net.telvelio.ota.plugin

import org.json.JSONObject

data class OtaUpdateDescriptor(
  val id: String,
  val version: String,
  val manifestUrl: String,
  val bundleUrl: String,
  val sha256: String,
  val signature: String,
  val kid: String,
  val size: Long,
  val mandatory: Boolean,
  val notes: String?,
  val bundleToken: String?,
) {
  companion object {
    /**
     * Throws JSONException when a required key is missing or cannot be read as its type. notes and
     * bundleToken are null only when their key is absent, so a present key always yields a string.
     */
    fun fromJson(obj: JSONObject): OtaUpdateDescriptor {
      return OtaUpdateDescriptor(
        id = obj.getString("id"),
        version = obj.getString("version"),
        manifestUrl = obj.getString("manifestUrl"),
        bundleUrl = obj.getString("bundleUrl"),
        sha256 = obj.getString("sha256"),
        signature = obj.getString("signature"),
        kid = obj.getString("kid"),
        size = obj.getLong("size"),
        mandatory = obj.getBoolean("mandatory"),
        notes = obj.optString("notes").takeIf { obj.has("notes") },
        bundleToken = obj.optString("bundleToken").takeIf { obj.has("bundleToken") },
      )
    }
  }
}
