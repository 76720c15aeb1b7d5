/*
 * Holds one bundle pointer and converts it to and from an org.json object, with toJson and
 * fromJson using the same four keys so entries round-trip.
 */
package net.telvelio.ota.plugin

import org.json.JSONObject

/**
 * A single bundle pointer as stored in an [OtaPointerSnapshot].
 */
data class OtaPointerEntry(
  val state: String,
  val bundleId: String,
  val directory: String,
  val stagedAt: Long,
) {
  fun toJson(): JSONObject = JSONObject().apply {
    put("state", state)
    put("bundleId", bundleId)
    put("directory", directory)
    put("stagedAt", stagedAt)
  }

  companion object {
    /**
     * Throws when a key is missing or mistyped.
     */
    fun fromJson(o: JSONObject): OtaPointerEntry = OtaPointerEntry(
      state = o.getString("state"),
      bundleId = o.getString("bundleId"),
      directory = o.getString("directory"),
      stagedAt = o.getLong("stagedAt"),
    )
  }
}
