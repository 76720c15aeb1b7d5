package net.telvelio.ota.plugin

/**
 * Stub OTA plugin implementation. Reports the built-in bundle with placeholder
 * versions and a fixed placeholder device id.
 */
class OtaPluginImpl {
  /**
   * Both version fields report DEFAULT_RUNTIME_VERSION, so the built-in bundle shows "0.0.0" for
   * each.
   */
  fun currentBundle(): OtaBundleInfo = OtaBundleInfo(
    id = BUILT_IN_BUNDLE_ID,
    version = DEFAULT_RUNTIME_VERSION,
    runtimeVersion = DEFAULT_RUNTIME_VERSION,
  )

  /**
   * No-op.
   */
  fun notifyAppReady() = Unit

  fun deviceId(): String = "phase01-placeholder-device-id"

  companion object {
    const val BUILT_IN_BUNDLE_ID: String = "built-in"
    const val DEFAULT_RUNTIME_VERSION: String = "0.0.0"
  }
}
