package net.telvelio.ota.plugin

/**
 * Hook UI declenche si le watchdog rollback.
 */
fun interface OtaWatchdogUiRollbackHook {
  /**
   * Runs on the watchdog's scheduler thread, after the pending pointer was cleared.
   */
  fun onRollback(appId: String, failedBundleId: String)

  companion object {
    val NOOP: OtaWatchdogUiRollbackHook = OtaWatchdogUiRollbackHook { _, _ -> }
  }
}
