package net.telvelio.ota.plugin

/**
 * Resolved plugin config.
 */
data class OtaPluginConfig(
  val endpoint: String,
  val appId: String,
  val runtimeVersion: String,
  val publicKeys: List<String>,
  val kid: String,
)
