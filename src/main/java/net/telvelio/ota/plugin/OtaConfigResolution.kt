package net.telvelio.ota.plugin

internal sealed interface OtaConfigResolution {
  /**
   * The config was accepted; the keys in ignored did not cause rejection.
   */
  data class Ok(
    val config: OtaPluginConfig,
    /** Config keys that were ignored. */
    val ignored: List<String>,
  ) : OtaConfigResolution

  /** Config rejection with its [reason]. */
  data class Rejected(val reason: String) : OtaConfigResolution
}
