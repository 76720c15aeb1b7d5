package net.telvelio.ota.plugin

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Watchdog post-swap.
 *
 * Si le watchdog n est pas annule avant le timeout (10s par defaut), il :
 *  1. clearPending (on annule l OTA)
 *  2. incremente le compteur de rollback persistant par (appId, bundleId)
 *  3. emet le rollback via OtaWatchdogTelemetryHook
 *  4. invoque OtaWatchdogUiRollbackHook
 *
 * Un nouvel appel a start annule l armement precedent et re-arme sur le
 * nouveau bundle.
 */
class OtaWatchdog(
  private val filesDir: File,
  // Executor injectable pour les tests (un seul thread, daemon).
  private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "ota-watchdog").apply { isDaemon = true }
  },
  // Clock injectable pour les tests.
  private val clock: () -> Long = { System.currentTimeMillis() },
  @Volatile var telemetryHook: OtaWatchdogTelemetryHook = OtaWatchdogTelemetryHook.NOOP,
  @Volatile var uiRollbackHook: OtaWatchdogUiRollbackHook = OtaWatchdogUiRollbackHook.NOOP,
) {

  // Guards armed, armedAppId and armedBundleId, which start, cancel and the timeout thread all
  // touch.
  private val lock = Any()

  private var armed: ScheduledFuture<*>? = null
  private var armedAppId: String? = null
  private var armedBundleId: String? = null

  /**
   * Arme le watchdog apres un swap. Si timeoutMs s ecoule sans cancel, le
   * watchdog rollback automatiquement.
   */
  fun start(
    appId: String,
    pendingBundleId: String,
    pointerStorage: OtaPointerStorage,
    timeoutMs: Long = DEFAULT_TIMEOUT_MS,
  ) {
    require(timeoutMs > 0) { "timeoutMs must be > 0" }
    synchronized(lock) {
      // cancel(false) does not interrupt a timeout that is already running.
      armed?.cancel(false)
      armedAppId = appId
      armedBundleId = pendingBundleId
      // The task captures its own arguments, not the fields, so a superseded timeout still acts on
      // its own bundle. The pending check in onTimeout limits it.
      armed = scheduler.schedule(
        { onTimeout(appId, pendingBundleId, pointerStorage) },
        timeoutMs,
        TimeUnit.MILLISECONDS,
      )
    }
  }

  /**
   * Annule le watchdog arme.
   * Idempotent, no-op si rien arme.
   */
  fun cancel() {
    synchronized(lock) {
      armed?.cancel(false)
      armed = null
      armedAppId = null
      armedBundleId = null
    }
  }

  /**
   * Test-only. Retourne le bundleId actuellement arme.
   */
  fun getArmedBundleIdForTest(): String? = synchronized(lock) { armedBundleId }

  private fun onTimeout(
    appId: String,
    bundleId: String,
    pointerStorage: OtaPointerStorage,
  ) {
    // If the pointer cannot be read, no rollback happens.
    val ptr = try {
      pointerStorage.readSnapshot()
    } catch (e: Throwable) {
      return
    }
    val pending = ptr.pending
    synchronized(lock) {
      // A start that re-armed another bundle meanwhile keeps its own timeout armed.
      if (armedAppId == appId && armedBundleId == bundleId) {
        armed = null
        armedAppId = null
        armedBundleId = null
      }
    }
    // Rollback uniquement si le pending correspond toujours au bundle arme :
    // sinon il a deja ete confirme ou un nouveau pending est en cours.
    if (pending != null && pending.bundleId == bundleId) {
      // Counting and both hooks still run if clearing the pending pointer fails.
      runCatching {
        pointerStorage.clearPending()
      }

      val nowMs = clock()
      // The count is read back after the write. If the write silently failed, the count falls back
      // to 1.
      recordRollback(filesDir, appId, bundleId, OtaRollbackReason.WatchdogTimeout, nowMs)
      val record = readRollbackRecord(filesDir, appId, bundleId)
      val count = record?.count ?: 1

      // Each hook is isolated, so a failing telemetry hook never prevents the UI rollback hook.
      runCatching {
        telemetryHook.onRollback(appId, bundleId, OtaRollbackReason.WatchdogTimeout, count)
      }
      runCatching {
        uiRollbackHook.onRollback(appId, bundleId)
      }
    }
  }

  companion object {
    const val DEFAULT_TIMEOUT_MS: Long = 10_000L

    /**
     * Incremente le compteur de rollback persistant pour (appId, bundleId).
     * Stockage : filesDir/ota/{appId}/rollback-count.json.
     */
    fun recordRollback(
      filesDir: File,
      appId: String,
      bundleId: String,
      reason: OtaRollbackReason,
      nowMs: Long,
    ) {
      val file = rollbackCounterFile(filesDir, appId)
      file.parentFile?.mkdirs()

      // Read-modify-write of the shared per-app file. For example, an existing count of 2 becomes
      // 3, and last and lastAt are replaced.
      val current = readRollbackMap(file).toMutableMap()
      val existing = current[bundleId]
      current[bundleId] = OtaRollbackRecord(
        count = (existing?.count ?: 0) + 1,
        lastReason = reason.wire,
        lastAt = nowMs,
      )
      writeRollbackMap(file, current)
    }

    fun readRollbackRecord(
      filesDir: File,
      appId: String,
      bundleId: String,
    ): OtaRollbackRecord? {
      val file = rollbackCounterFile(filesDir, appId)
      return readRollbackMap(file)[bundleId]
    }

    /**
     * Test-only. Efface le compteur de rollback persistant pour `appId`
     * (global, pas par bundleId) afin d isoler les tests.
     */
    fun resetForTest(filesDir: File, appId: String) {
      rollbackCounterFile(filesDir, appId).delete()
    }

    private fun rollbackCounterFile(filesDir: File, appId: String): File {
      return File(File(File(filesDir, "ota"), appId), "rollback-count.json")
    }

    private fun readRollbackMap(file: File): Map<String, OtaRollbackRecord> {
      if (!file.exists()) return emptyMap()
      // An unreadable or malformed file counts as empty. The next write then starts over and drops
      // every other bundle's entries.
      val text = runCatching { file.readText() }.getOrNull() ?: return emptyMap()
      val json = runCatching { JSONObject(text) }.getOrNull() ?: return emptyMap()
      val out = mutableMapOf<String, OtaRollbackRecord>()
      val iter: Iterator<String> = json.keys()
      while (iter.hasNext()) {
        val key = iter.next()
        // Values that are not JSON objects are skipped.
        val value = json.optJSONObject(key) ?: continue
        out[key] = OtaRollbackRecord.fromJson(value)
      }
      return out
    }

    private fun writeRollbackMap(file: File, map: Map<String, OtaRollbackRecord>) {
      val json = JSONObject()
      for ((k, v) in map) {
        json.put(k, v.toJson())
      }
      // Ecriture via fichier temporaire puis rename, ecriture directe en repli.
      val tmp = File(file.parentFile, "${file.name}.tmp")
      // Write failures are swallowed, so recording a rollback never throws.
      runCatching {
        tmp.writeText(json.toString())
        if (!tmp.renameTo(file)) {
          file.writeText(json.toString())
          tmp.delete()
        }
      }
    }
  }
}
