package net.telvelio.ota.plugin

import java.io.IOException

import org.json.JSONException

/**
 * Hook telemetrie appele par le watchdog lors d un rollback, avec le nombre
 * de rollbacks enregistres pour ce bundle.
 */
fun interface OtaWatchdogTelemetryHook {
  /**
   * Declared so Java implementations can throw these checked exceptions. The watchdog catches any
   * throwable from this call.
   */
  @Throws(IOException::class, JSONException::class)
  fun onRollback(
    appId: String,
    bundleId: String,
    reason: OtaRollbackReason,
    count: Int,
  )

  companion object {
    val NOOP: OtaWatchdogTelemetryHook =
      OtaWatchdogTelemetryHook { _, _, _, _ -> }
  }
}
