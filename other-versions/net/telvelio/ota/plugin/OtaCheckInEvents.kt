package net.telvelio.ota.plugin

import org.json.JSONException
import org.json.JSONObject

/**
 * Pure mapping from a parsed check response into plugin events.
 *
 * `revertToBuiltIn` wins over any offered update and emits the built-in sentinel instead.
 */
internal object OtaCheckInEvents {
  const val UPDATE_AVAILABLE_EVENT = "update_available"

  /**
   * The offered descriptor to cache, or `null` when the response reverts to the
   * built-in bundle or offers no update.
   */
  fun offerToCache(response: OtaCheckResponse): OtaUpdateDescriptor? {
    // Checked first, so an update offered alongside a revert is never cached.
    if (response.revertToBuiltIn) {
      return null
    }
    return response.update
  }

  /** Plugin events for one check response. */
  @Throws(JSONException::class)
  fun events(response: OtaCheckResponse): List<JSONObject> {
    // A revert always produces exactly one event, even if an update is also present.
    if (response.revertToBuiltIn) {
      val payload = JSONObject()
        .put("revertToBuiltIn", true)
        .put("bundleId", "built-in")
      return listOf(payload)
    }

    // With no revert and no update, the result is an empty list rather than an empty event.
    val update = response.update ?: return emptyList()

    return listOf(
      JSONObject().put("update", OtaInstallPipeline.descriptorJson(update)),
    )
  }
}
