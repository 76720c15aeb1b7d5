package net.telvelio.ota.plugin

/**
 * Host-provided OTA configuration values; any of them may be absent.
 */
internal data class OtaHostConfig(
  val endpoint: String?,
  val appId: String?,
  val runtimeVersion: String?,
  val kid: String?,
)
