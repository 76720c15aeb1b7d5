package net.telvelio.ota.plugin

import android.util.Log
import java.util.concurrent.atomic.AtomicLong

/**
 * Reverts the installed OTA state: clears the pipeline, re-points, and resets
 * the stored pointers.
 */
class OtaReverter(
  private val generation: AtomicLong,
  private val pipeline: OtaInstallPipeline,
) {
  /** True when there was an active or pending pointer to revert; false otherwise. */
  fun revert(appId: String, storage: OtaPointerStorage, rePoint: () -> Unit): Boolean {
    // Advance the generation first, before touching any state.
    generation.incrementAndGet()

    // Best-effort: a failure here must not skip the revert.
    runCatching { pipeline.clearAll(appId) }
      .onFailure { Log.w(TAG, "[ota] revert clearAll failed: ${it.message}") }

    // An unreadable snapshot counts as nothing to revert, yet re-pointing and the reset still run.
    val snapshot = runCatching { storage.readSnapshot() }.getOrNull()
    // This is computed before resetAll, so it reports the state the revert found.
    val acted = snapshot != null && (snapshot.active != null || snapshot.pending != null)

    // Re-point before resetting the stored pointers.
    rePoint()

    // Best-effort reset of the stored pointers.
    runCatching { storage.resetAll() }
      .onFailure { Log.w(TAG, "[ota] revert resetAll failed: ${it.message}") }

    // Failures of clearAll or resetAll do not change the result.
    return acted
  }

  private companion object {
    const val TAG = "OtaPlugin"
  }
}
