package net.telvelio.ota.plugin

/**
 * Outcome of key selection: the selected keys with their source and any warnings, or the reason
 * selection failed.
 */
sealed interface OtaKeySelection {
  /**
   * The keys are reported together with the source they came from and any warnings.
   */
  data class Ok(
    val keys: List<String>,
    val source: String,
    val warnings: List<String>,
  ) : OtaKeySelection

  /**
   * A failed selection carries only a reason and no keys.
   */
  data class Invalid(
    val reason: String,
  ) : OtaKeySelection
}
