/*
 * Exposes over-the-air web bundle updates to a Capacitor app and decides which bundle the WebView
 * serves. A config is checked against identity pinned in the native build and saved as JSON in one
 * SharedPreferences file. The install steps (check-in, download, unzip, setPending) must run in
 * that order, each passing its results to the next through cached preference keys. A single-thread
 * executor queues background work in submission order, while serving changes go through
 * serveController on the UI thread. A candidate that gets served is timed by the watchdog until
 * notifyAppReady activates it or a rollback resets serving.
 */
package net.telvelio.ota.plugin

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

@CapacitorPlugin(name = "Ota")
class OtaPlugin : Plugin() {
    /**
     * One thread, so network calls, pointer writes and reads of the cached step keys run one at a
     * time in submission order; a setPending queued behind unzipAndVerifyFiles sees the staged
     * path that step wrote.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Preference key for the persisted config JSON. Removing it makes persistedConfig and
     * makeConfig return null, so the install methods reject and load returns before serving any
     * OTA bundle.
     */
    private val configKey = "ota.config"
    /**
     * Shared by swapCandidate (markServed), notifyAppReady (canActivate) and every path that
     * serves an active or built-in bundle or rolls back (clear).
     */
    private val candidateReadiness = CandidateReadinessGate()

    /**
     * The one serving path of the WebView. Its calls reach the Bridge, so they run on the UI
     * thread; its servedPath mirror is read from any thread.
     */
    private val serveController = OtaServeController(CapacitorWebViewHost { bridge })

    /**
     * Both are created on first use by the accessors below and then reused for the plugin's
     * lifetime.
     */
    private var telemetry: OtaTelemetry? = null
    private var watchdog: OtaWatchdog? = null

    private fun telemetryInstance(): OtaTelemetry =
        telemetry ?: OtaTelemetry(context.filesDir).also { telemetry = it }

    /**
     * All plugin state lives in this one private file: config, device id, app user id slot,
     * check-in counters, the cached step keys and the last native build label.
     */
    private fun prefs() =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * A fresh updater on each call, so nothing carries over between steps inside it; the step
     * results persist through the preference keys instead.
     */
    private fun updater(): OtaUpdater = OtaUpdater()

    /**
     * Built per call from filesDir, appId and the shared preferences; every instance for the same
     * appId reads the same pointers.
     */
    private fun pointerStorage(appId: String) =
        OtaPointerStorage(context.filesDir, appId, prefs())

    /**
     * Builds the watchdog once and attaches both hooks before caching it, so a rollback cannot
     * fire without its telemetry and UI hooks.
     */
    private fun watchdogInstance(): OtaWatchdog {
        val existing = watchdog
        if (existing != null) return existing
        val created = OtaWatchdog(context.filesDir)
        // Reads the endpoint again when a rollback happens, so a config removed by disable passes
        // a null endpoint to enqueue. The reason is passed through fromWire before going on the
        // event.
        created.telemetryHook = OtaWatchdogTelemetryHook { appId, bundleId, reason, count ->
            val endpoint = persistedConfig()?.optString("endpoint")?.takeIf { it.isNotBlank() }
            val deviceId = resolveOrCreateDeviceId()
            telemetryInstance().enqueue(
                OtaTelemetryEvent(
                    type = OtaTelemetryEventType.Rollback,
                    appId = appId,
                    deviceId = deviceId,
                    bundleId = bundleId,
                    reason = OtaEventReason.fromWire(reason.wire).wire,
                    attempt = count,
                ),
                endpoint,
                appId,
                deviceId,
            )
        }
        // After a watchdog rollback, point the WebView at whatever bundle should now be served.
        created.uiRollbackHook = OtaWatchdogUiRollbackHook { appId, _ ->
            candidateReadiness.clear()
            // Re-asks the serving policy after the rollback changed pointers. The serve is posted
            // to the UI thread because serveController reaches the Bridge; with no activity
            // nothing is posted.
            val target = OtaServingPolicy.servableTarget(pointerStorage(appId), isConfigured())
            activity?.runOnUiThread { serveController.rollbackTo(target) }
        }
        watchdog = created
        return created
    }

    /**
     * Cold-start sequence: flush queued telemetry, reset after a native build change, maybe start
     * a check-in, then serve what the policy picks. Each step depends on the persisted appId.
     */
    override fun load() {
        super.load()
        val config = persistedConfig()
        // Without a stored appId none of the steps below run and the WebView keeps its default
        // content.
        val appId = config?.optString("appId")?.takeIf { it.isNotBlank() } ?: return

        val endpoint = config.optString("endpoint").takeIf { it.isNotBlank() }
        if (endpoint != null) {
            val deviceId = resolveOrCreateDeviceId()
            // Queued before any cold-start check-in, so the flush finishes first on the single
            // executor. Failures are swallowed; the events stay for a later flush.
            executor.execute {
                runCatching { telemetryInstance().flush(endpoint, appId, deviceId) }
            }
        }

        val storage = pointerStorage(appId)
        // Must run before the bundle to serve is chosen. After a native build change, pointers are
        // reset first, so a bundle staged for the old build is never served.
        autoResetOnNativeBuildChange(appId, storage)

        // Null when the stored config lacks publicKeys; then no check-in runs and the policy is
        // told OTA is not configured.
        val pluginConfig = makeConfig()
        // The cold-start check-in runs on the executor like checkIn, with no call to answer.
        if (pluginConfig != null && config.optBoolean("checkInOnColdStart", true)) {
            val prefs = prefs()
            // Null rather than 0 when no check-in was ever recorded, so shouldAttemptCheckIn can
            // tell never from an old timestamp. The attempt counter it also gets is capped at 8 by
            // queueCheckIn.
            val lastCheckInAt =
                if (prefs.contains(LAST_CHECK_IN_AT_KEY)) prefs.getLong(LAST_CHECK_IN_AT_KEY, 0L) else null
            if (OtaUpdater.shouldAttemptCheckIn(lastCheckInAt, prefs.getInt(CHECK_IN_ATTEMPT_KEY, 0))) {
                queueCheckIn(pluginConfig, call = null)
            }
        }

        // BuiltIn needs no work. Both other cases wait for the WebView through deferredServe.
        when (val serve = OtaServingPolicy.servableTarget(storage, pluginConfig != null)) {
            is OtaBundleToServe.BuiltIn -> Unit
            is OtaBundleToServe.Active -> {
                // The lambda's result decides retries: false keeps deferredServe retrying.
                // Readiness is cleared only once the active bundle is actually served.
                deferredServe(attempt = 0) {
                    serveController.serveBundle(serve.bundleId, serve.directory).also { served ->
                        if (served) candidateReadiness.clear()
                    }
                }
            }
            is OtaBundleToServe.Candidate -> {
                // markServed and the watchdog start happen only once the candidate is served. This
                // way the watchdog times the candidate actually being served.
                deferredServe(attempt = 0) {
                    // Only FAILED is retried. MISSING and ALREADY_SERVED also stop the retries,
                    // because another attempt would give the same answer.
                    swapCandidate(appId, serve, storage, coldStart = true) !=
                        OtaCandidateSwapDecision.FAILED
                }
            }
        }
    }

    /**
     * Retries with backoff until the WebView is attached and [serve] succeeded. [serve] runs on
     * the WebView's own thread.
     */
    private fun deferredServe(attempt: Int, serve: () -> Boolean) {
        // Each miss waits deferredSwapBackoffMs(attempt) and tries again. Trace: attempts 0 to 4
        // wait 50, 200, 500, 1000 and 1000 ms; attempt 5 is not below MAX_DEFERRED_SWAP_ATTEMPTS,
        // so it gives up. That is at most six tries over about 2750 ms.
        val wv = bridge?.webView
        if (wv == null) {
            if (attempt < MAX_DEFERRED_SWAP_ATTEMPTS) {
                // Posted on the main looper, because the WebView may not be attached yet and there
                // is no view to post to.
                Handler(Looper.getMainLooper()).postDelayed(
                    { deferredServe(attempt + 1, serve) },
                    deferredSwapBackoffMs(attempt),
                )
            } else {
                Log.w(TAG, "[ota] serving gave up: WebView never attached")
            }
            return
        }
        // A failed serve also goes through the same backoff retries.
        wv.post {
            // A true result ends the chain; a false one schedules the next attempt with the same
            // backoff as an unattached WebView.
            if (serve()) return@post
            if (attempt < MAX_DEFERRED_SWAP_ATTEMPTS) {
                Handler(Looper.getMainLooper()).postDelayed(
                    { deferredServe(attempt + 1, serve) },
                    deferredSwapBackoffMs(attempt),
                )
            } else {
                // Here attempt equals MAX_DEFERRED_SWAP_ATTEMPTS, so the log reports 5 retries
                // after the first try.
                Log.w(TAG, "[ota] serving gave up after $attempt retries")
            }
        }
    }

    /**
     * Must be called on the UI thread. A candidate that was swapped in is marked served and the
     * watchdog starts timing it.
     */
    private fun swapCandidate(
        appId: String,
        candidate: OtaBundleToServe.Candidate,
        storage: OtaPointerStorage,
        coldStart: Boolean,
    ): OtaCandidateSwapDecision {
        // The controller decides on the UI thread whether to swap. FAILED, MISSING and
        // ALREADY_SERVED leave readiness and the watchdog as they were.
        val decision = serveController.requestCandidateSwap(candidate, coldStart)
        if (decision == OtaCandidateSwapDecision.SWAPPED) {
            candidateReadiness.markServed(candidate.bundleId)
            // Started only after a real swap, so the watchdog never times a candidate the WebView
            // isn't showing.
            watchdogInstance().start(appId, candidate.bundleId, storage)
        }
        return decision
    }

    /** False for a missing directory or a candidate already served: no swap was tried. */
    private fun OtaCandidateSwapDecision.swapTried(): Boolean =
        this != OtaCandidateSwapDecision.MISSING && this != OtaCandidateSwapDecision.ALREADY_SERVED

    /**
     * Active pointer first, then pending, then the built-in id. Example: active null and pending
     * "b2" gives "b2". A failed read also falls back to the built-in id. currentBundle and the
     * check-in runtime context both use this id.
     */
    private fun activeBundleId(appId: String?): String {
        if (appId.isNullOrBlank()) return BUILT_IN_BUNDLE_ID
        return try {
            val snapshot = pointerStorage(appId).readSnapshot()
            snapshot.active?.bundleId ?: snapshot.pending?.bundleId ?: BUILT_IN_BUNDLE_ID
        } catch (_: Throwable) {
            BUILT_IN_BUNDLE_ID
        }
    }

    @PluginMethod
    fun currentBundle(call: PluginCall) {
        // Without a config the runtime version is "0.0.0". With a config missing the key,
        // org.json's optString gives "".
        val cfg = persistedConfig()
        val appId = cfg?.optString("appId")?.takeIf { it.isNotBlank() }
        val runtimeVersion = cfg?.optString("runtimeVersion") ?: "0.0.0"
        val bundleId = activeBundleId(appId)

        // Only OTA bundles have a manifest to read; the built-in id and any unreadable manifest
        // answer an empty version.
        val version = if (appId != null && bundleId != BUILT_IN_BUNDLE_ID) {
            readWebBundleVersion(appId, bundleId) ?: ""
        } else {
            ""
        }

        val result = JSObject()
        result.put("id", bundleId)
        result.put("version", version)
        result.put("runtimeVersion", runtimeVersion)
        call.resolve(result)
    }

    /**
     * Reads manifest.json from the bundle's directory. A missing file, bad JSON or a blank
     * webBundleVersion all give null.
     */
    private fun readWebBundleVersion(appId: String, bundleId: String): String? {
        val manifestFile = pointerStorage(appId)
            .bundleDirectory(bundleId)
            .resolve("manifest.json")
        if (!manifestFile.exists()) return null
        return runCatching {
            val json = JSONObject(manifestFile.readText())
            json.optString("webBundleVersion").takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    @PluginMethod
    fun getDeviceId(call: PluginCall) {
        val result = JSObject()
        result.put("deviceId", resolveOrCreateDeviceId())
        call.resolve(result)
    }

    @PluginMethod
    fun notifyAppReady(call: PluginCall) {
        val appId = persistedConfig()?.optString("appId")?.takeIf { it.isNotBlank() }
        if (appId == null) {
            call.resolve()
            return
        }
        // A failed pointer read gives a null pending id; the gate then decides what that means.
        val pendingId =
            runCatching { pointerStorage(appId).readSnapshot().pending?.bundleId }.getOrNull()
        // The gate refuses when the pending bundle has not passed its served step, so
        // notifyAppReady cannot promote a bundle the WebView never showed.
        if (!candidateReadiness.canActivate(pendingId)) {
            call.resolve()
            return
        }
        // Cancelled on the calling thread before activation is queued, so the watchdog stops
        // before the pointer change.
        watchdogInstance().cancel()
        executor.execute {
            try {
                pointerStorage(appId).activatePending()
                // Cleared only after activatePending returns, so a failed activation leaves the
                // readiness state in place.
                candidateReadiness.clear()
            } catch (e: Throwable) {
                Log.w(TAG, "[ota] notifyAppReady non-fatal: ${e.message}")
            }
            call.resolve()
        }
    }

    @PluginMethod
    fun reload(call: PluginCall) {
        val appId = persistedConfig()?.optString("appId")?.takeIf { it.isNotBlank() }
        if (appId == null) {
            val result = JSObject()
            result.put("reloaded", false)
            result.put("bundleId", BUILT_IN_BUNDLE_ID)
            result.put("isCandidate", false)
            call.resolve(result)
            return
        }

        val storage = pointerStorage(appId)
        executor.execute {
            // If storage cannot be read, the policy falls back to the built-in bundle.
            when (val serve = OtaServingPolicy.servableTarget(storage, isConfigured())) {
                is OtaBundleToServe.BuiltIn -> {
                    // A non-null served path means an OTA directory is shown; only then is
                    // switching to the built-in bundle needed. The answer is sent once the switch
                    // is posted, without waiting for it.
                    val needed = serveController.servedPath != null
                    if (needed) {
                        activity?.runOnUiThread { serveController.serveBuiltIn() }
                    }
                    val result = JSObject()
                    result.put("reloaded", needed)
                    result.put("bundleId", BUILT_IN_BUNDLE_ID)
                    result.put("isCandidate", false)
                    call.resolve(result)
                }
                is OtaBundleToServe.Active -> {
                    val baseDir = serve.directory
                    // A missing active directory is not served; the answer still names the active
                    // id with reloaded false.
                    if (!baseDir.exists()) {
                        val result = JSObject()
                        result.put("reloaded", false)
                        result.put("bundleId", serve.bundleId)
                        result.put("isCandidate", false)
                        call.resolve(result)
                        return@execute
                    }
                    // Already showing this directory, so nothing is reloaded.
                    if (serveController.isServing(baseDir)) {
                        val result = JSObject()
                        result.put("reloaded", false)
                        result.put("bundleId", serve.bundleId)
                        result.put("isCandidate", false)
                        call.resolve(result)
                        return@execute
                    }
                    // Posted to the UI thread while the answer below reports reloaded true at
                    // once. Readiness is cleared only if the serve succeeds.
                    activity?.runOnUiThread {
                        if (serveController.serveBundle(serve.bundleId, baseDir)) {
                            candidateReadiness.clear()
                        }
                    }
                    val result = JSObject()
                    result.put("reloaded", true)
                    result.put("bundleId", serve.bundleId)
                    result.put("isCandidate", false)
                    call.resolve(result)
                }
                is OtaBundleToServe.Candidate -> {
                    // A missing directory or the candidate already being served answers reloaded =
                    // false; otherwise the swap was tried.
                    activity?.runOnUiThread {
                        // Unlike the other branches, the answer comes from the UI thread after the
                        // decision is known, so reloaded reflects the actual swap attempt.
                        val decision = swapCandidate(appId, serve, storage, coldStart = false)
                        val result = JSObject()
                        result.put("reloaded", decision.swapTried())
                        result.put("bundleId", serve.bundleId)
                        result.put("isCandidate", true)
                        call.resolve(result)
                    }
                }
            }
        }
    }

    @PluginMethod
    fun configure(call: PluginCall) {
        // All five values are required and publicKeys must be non-empty. Only its presence is
        // checked, because the keys stored below come from the native trust.
        val endpoint = call.getString("endpoint")
        val appId = call.getString("appId")
        val runtimeVersion = call.getString("runtimeVersion")
        val kid = call.getString("kid")
        val publicKeys = call.getArray("publicKeys")
        if (endpoint.isNullOrBlank() || appId.isNullOrBlank() ||
            runtimeVersion.isNullOrBlank() || kid.isNullOrBlank() ||
            publicKeys == null || publicKeys.length() == 0
        ) {
            call.reject(
                "invalid OTA config: endpoint, appId, runtimeVersion, kid, publicKeys[] all required"
            )
            return
        }
        // Plain http endpoints are refused before the native identity is consulted.
        if (!endpoint.startsWith("https://")) {
            call.reject("invalid OTA config: endpoint must be https://")
            return
        }

        // The JS-supplied config must match the identity pinned in the native build.
        val native = loadNativeTrust()
        // With no native trust, because of a missing pinned value or an unreadable key asset,
        // every configure call is rejected.
        if (native == null ||
            !native.accepts(
                endpoint = endpoint,
                appId = appId,
                runtimeVersion = runtimeVersion,
                kid = kid,
            )
        ) {
            call.reject("OTA config does not match native-pinned identity/key")
            return
        }

        val publicKeysArr = JSONArray()
        // The stored keys are the native pinned ones, not the array JS supplied.
        for (key in native.publicKeys) publicKeysArr.put(key)

        // Defaults to true when absent; the elvis handles a null from getBoolean.
        val checkInOnColdStart = call.getBoolean("checkInOnColdStart", true) ?: true
        val config = JSONObject().apply {
            put("endpoint", endpoint)
            put("appId", appId)
            put("runtimeVersion", runtimeVersion)
            put("kid", kid)
            put("publicKeys", publicKeysArr)
            put("checkInOnColdStart", checkInOnColdStart)
        }
        // Replaces the whole stored config at once. apply() writes to disk asynchronously, but
        // later reads in this process see the new value.
        prefs().edit().putString(configKey, config.toString()).apply()
        call.resolve()
    }

    private fun loadNativeTrust(): NativeOtaTrust? {
        // Reads the plugin's own configuration. Values are trimmed, and missing ones become "" so
        // the emptiness check below catches them.
        val endpoint = config.getString("endpoint")?.trim() ?: ""
        val appId = config.getString("appId")?.trim() ?: ""
        val runtimeVersion =
            (config.getString("runtimeVersionAndroid")
                ?: config.getString("runtimeVersion"))?.trim().orEmpty()
        val keys =
            runCatching {
                // Keys come from the bundled asset public_keys.json. A missing or unparsable asset
                // yields an empty list, which makes the trust null.
                context.assets.open("public_keys.json").bufferedReader().use {
                    NativeOtaTrust.parsePublicKeys(it.readText())
                }
            }.getOrNull().orEmpty()
        if (endpoint.isEmpty() || appId.isEmpty() || runtimeVersion.isEmpty() || keys.isEmpty()) {
            return null
        }
        return NativeOtaTrust(
            endpoint = endpoint,
            appId = appId,
            runtimeVersion = runtimeVersion,
            publicKeys = keys,
        )
    }

    @PluginMethod
    fun disable(call: PluginCall) {
        // Only the config key is removed. Pointers, bundle files and cached step keys stay, but
        // load returns early without a config, so no OTA bundle is served on the next cold start.
        prefs().edit().remove(configKey).apply()
        call.resolve()
    }

    @PluginMethod
    fun revertToBuiltIn(call: PluginCall) {
        Log.i(TAG, "[ota] Ota.revertToBuiltIn called")
        val cfg = persistedConfig()
        val appId = cfg?.optString("appId")
        if (appId.isNullOrBlank()) {
            val result = JSObject()
            result.put("reverted", false)
            result.put("bundleId", BUILT_IN_BUNDLE_ID)
            call.resolve(result)
            return
        }
        // Storage is bound here; the reset itself runs on the executor.
        val storage = pointerStorage(appId)
        // On the executor, like every other pointer change.
        executor.execute {
            val result = JSObject()
            result.put("reverted", resetToBuiltIn(storage))
            result.put("bundleId", BUILT_IN_BUNDLE_ID)
            call.resolve(result)
        }
    }

    /**
     * The reset of revertToBuiltIn and of a server-directed revert. Returns whether an OTA bundle
     * was active or pending, in which case the built-in bundle is served.
     */
    private fun resetToBuiltIn(storage: OtaPointerStorage): Boolean {
        // The snapshot is taken before the reset to learn whether anything was overriding. If it
        // can't be read, wasOverriding is false and the WebView is not switched, even though
        // resetAll still runs.
        val snapshotBefore = runCatching { storage.readSnapshot() }.getOrNull()
        val wasOverriding =
            snapshotBefore?.active != null || snapshotBefore?.pending != null
        // A failed reset is only logged; the method still reports based on the earlier snapshot.
        runCatching { storage.resetAll() }.onFailure { e ->
            Log.w(TAG, "[ota] revertToBuiltIn resetAll failed: ${e.message}")
        }
        // The built-in bundle is served even if resetAll failed, so the WebView never keeps
        // serving a deleted OTA directory.
        if (wasOverriding) {
            activity?.runOnUiThread { serveController.serveBuiltIn() }
        }
        return wasOverriding
    }

    @PluginMethod
    fun checkIn(call: PluginCall) {
        // checkIn needs a usable config; load calls queueCheckIn directly only when one exists.
        val config = makeConfig()
        if (config == null) {
            call.reject("OTA is not configured; call Ota.configure(...) before Ota.checkIn()")
            return
        }
        queueCheckIn(config, call)
    }

    /**
     * The check-in of checkIn and of the cold start in load. Without a call, nothing is answered;
     * caching, events and counters are the same.
     */
    private fun queueCheckIn(config: OtaPluginConfig, call: PluginCall?) {
        // The device id, runtime context and stored app user id slot are collected on the caller's
        // thread before the work is queued.
        val deviceId = resolveOrCreateDeviceId()
        val runtimeContext = makeRuntimeContext(config.appId)
        val storedSlot = OtaUpdater.decodeAppUserIdSlot(prefs().getString(APP_USER_ID_KEY, null))

        executor.execute {
            runCatching {
                val response = updater().performCheckIn(config, deviceId, runtimeContext, storedSlot)
                // A success stamps the time and resets the attempt counter before the response is
                // handled. An exception later in this block still lands in onFailure and raises
                // the counter.
                prefs().edit()
                    .putLong(LAST_CHECK_IN_AT_KEY, System.currentTimeMillis())
                    .putInt(CHECK_IN_ATTEMPT_KEY, 0)
                    .apply()
                val json = serialize(response)
                val update = response.update
                if (update != null) {
                    // The descriptor is cached before listeners hear about it, so a
                    // downloadAndVerify started from the event finds it.
                    cacheUpdateDescriptor(update)
                    val updateJson = json.optJSONObject("update")
                    if (updateJson != null) {
                        val ev = JSObject()
                        ev.put("update", updateJson)
                        notifyListeners(UPDATE_AVAILABLE_EVENT, ev)
                    }
                }
                // Handled after any update in the same response. Both cases notify the same event
                // name, told apart by their payload.
                if (response.revertToBuiltIn) {
                    resetToBuiltIn(pointerStorage(config.appId))
                    Log.i(TAG, "[ota] reverted to built-in baseline (appId=${config.appId})")
                    val ev = JSObject()
                    ev.put("revertToBuiltIn", true)
                    ev.put("bundleId", BUILT_IN_BUNDLE_ID)
                    notifyListeners(UPDATE_AVAILABLE_EVENT, ev)
                }
                // Null for cold-start check-ins, so nothing is resolved.
                call?.resolve(json)
            }.onFailure { e ->
                val attempt = prefs().getInt(CHECK_IN_ATTEMPT_KEY, 0)
                // The counter grows by one per failure and stops at 8; for example 7 becomes 8 and
                // 8 stays 8.
                prefs().edit()
                    .putInt(CHECK_IN_ATTEMPT_KEY, minOf(attempt + 1, 8))
                    .apply()
                Log.w(TAG, "[ota] checkIn failed (non-fatal): ${e.message}")
                // Non-Exception throwables are wrapped, since reject takes an Exception.
                call?.reject("OTA check-in failed", e as? Exception ?: Exception(e))
            }
        }
    }

    @PluginMethod
    fun downloadAndVerify(call: PluginCall) {
        val config = makeConfig()
        if (config == null) {
            call.reject("OTA is not configured; call Ota.configure(...) before Ota.downloadAndVerify()")
            return
        }
        executor.execute {
            // The descriptor comes from the last check-in. Without one the call resolves ok false
            // with reason network instead of rejecting.
            val descriptor = readCachedUpdateDescriptor()
            if (descriptor == null) {
                Log.w(TAG, "[ota] downloadAndVerify: no cached update descriptor (run checkIn first)")
                call.resolve(failResult(wireName = "network"))
                return@execute
            }
            runCatching {
                val manifestBytes = downloadHttpBytes(descriptor.manifestUrl)
                // The manifest is fetched from the descriptor's URL and decoded as UTF-8. Parse
                // errors in any step below are caught by the runCatching and answered as network
                // failures.
                val manifestJson = JSONObject(String(manifestBytes, Charsets.UTF_8))
                val parsedManifest = parseManifestV1(manifestJson)
                val parsedFiles = parseManifestFiles(manifestJson)
                // The signature and kid come from the check-in descriptor, not from the downloaded
                // manifest.
                val envelope = parseSignatureEnvelope(descriptor.signature, descriptor.kid)
                // The parsed object is written back out as JSON, so the cached text may differ
                // from the downloaded bytes.
                val manifestJsonStr = manifestJson.toString()
                // The manifest is cached before verification, but the zip path and file list below
                // are written only on Ok. Those three keys are what unzipAndVerifyFiles needs.
                cacheManifestJson(manifestJsonStr)

                val cacheDir = bundleCacheDir(config.appId)
                cacheDir.mkdirs()
                val r = updater().downloadAndVerify(
                    config = config,
                    bundleUrl = descriptor.bundleUrl,
                    manifest = parsedManifest,
                    manifestFiles = parsedFiles,
                    signatureEnvelope = envelope,
                    cacheDir = cacheDir,
                )
                when (r) {
                    is OtaDownloadVerifyResult.Ok -> {
                        cacheDownloadedZipPath(r.tempPath.absolutePath)
                        cacheManifestFilesJson(serializeManifestFiles(parsedFiles))
                        val result = JSObject()
                        result.put("ok", true)
                        result.put("tempPath", r.tempPath.absolutePath)
                        call.resolve(result)
                    }
                    is OtaDownloadVerifyResult.Failure -> {
                        val result = JSObject()
                        result.put("ok", false)
                        result.put("reason", r.reason.wireName)
                        // The kid is passed on only when the failure carries one.
                        if (r.kid != null) result.put("kid", r.kid)
                        call.resolve(result)
                    }
                }
            }.onFailure { e ->
                Log.w(TAG, "[ota] downloadAndVerify failed: ${e.message}")
                call.resolve(failResult(wireName = "network"))
            }
        }
    }

    @PluginMethod
    fun unzipAndVerifyFiles(call: PluginCall) {
        val config = makeConfig()
        if (config == null) {
            call.reject("OTA is not configured; call Ota.configure(...) before Ota.unzipAndVerifyFiles()")
            return
        }
        executor.execute {
            // All three keys from downloadAndVerify are needed. If any is missing, the call
            // answers zip_corrupt without touching the disk.
            val zipPath = prefs().getString(LAST_ZIP_PATH_KEY, null)
            val manifestJsonStr = prefs().getString(LAST_MANIFEST_JSON_KEY, null)
            val manifestFilesJsonStr = prefs().getString(LAST_MANIFEST_FILES_JSON_KEY, null)
            if (zipPath == null || manifestJsonStr == null || manifestFilesJsonStr == null) {
                Log.w(TAG, "[ota] unzipAndVerifyFiles: missing cached state from downloadAndVerify")
                call.resolve(JSObject().apply {
                    put("ok", false)
                    put("reason", "zip_corrupt")
                })
                return@execute
            }
            runCatching {
                val zipFile = File(zipPath)
                // After a successful unzip the zip is deleted, but its cached path stays, so a
                // repeated call lands here and answers zip_corrupt.
                if (!zipFile.exists()) {
                    call.resolve(JSObject().apply {
                        put("ok", false)
                        put("reason", "zip_corrupt")
                    })
                    return@execute
                }
                val manifest = parseManifestV1(JSONObject(manifestJsonStr))
                val manifestFiles = deserializeManifestFiles(manifestFilesJsonStr)
                val result = updater().unzipAndVerifyFiles(
                    config = config,
                    manifest = manifest,
                    manifestFiles = manifestFiles,
                    zipFile = zipFile,
                    filesDir = context.filesDir,
                )
                when (result) {
                    is OtaUnzipVerifyResult.Ok -> {
                        // The staging directory for this appId is recorded for setPending.
                        // Deleting the zip is best effort.
                        val stagingDir = otaStagingDirectory(context.filesDir, config.appId)
                        cacheStagedDir(stagingDir.absolutePath)
                        runCatching { zipFile.delete() }
                        call.resolve(JSObject().apply {
                            put("ok", true)
                            put("stagedFileCount", result.stagedFileCount)
                        })
                    }
                    is OtaUnzipVerifyResult.Failure -> {
                        call.resolve(JSObject().apply {
                            put("ok", false)
                            put("reason", result.reason.wire)
                            // The offending path is included only when the updater names one.
                            if (result.offendingPath != null) put("offendingPath", result.offendingPath)
                        })
                    }
                }
            }.onFailure { e ->
                Log.w(TAG, "[ota] unzipAndVerifyFiles failed: ${e.message}")
                call.resolve(JSObject().apply {
                    put("ok", false)
                    put("reason", "zip_corrupt")
                })
            }
        }
    }

    @PluginMethod
    fun setPending(call: PluginCall) {
        val config = makeConfig()
        if (config == null) {
            call.reject("OTA is not configured; call Ota.configure(...) before Ota.setPending()")
            return
        }
        executor.execute {
            // The staged directory comes from unzipAndVerifyFiles and the bundle id from the
            // cached descriptor. Both must still exist.
            val stagedDirPath = prefs().getString(LAST_STAGED_DIR_KEY, null)
            val descriptor = readCachedUpdateDescriptor()
            if (stagedDirPath == null || descriptor == null) {
                call.reject("Ota.setPending: nothing to promote — call downloadAndVerify + unzipAndVerifyFiles first")
                return@execute
            }
            runCatching {
                val stagingDir = File(stagedDirPath)
                if (!stagingDir.exists()) {
                    call.reject("Ota.setPending: staged directory missing at $stagedDirPath")
                    return@execute
                }
                val storage = pointerStorage(config.appId)
                // The pending pointer is recorded under the descriptor's id; cacheUpdateDescriptor
                // clears stale staging when the id changes, so these stay matched.
                val snapshot = storage.setPending(descriptor.id, stagingDir)
                val pending = snapshot.pending
                if (pending == null) {
                    call.reject("Ota.setPending: snapshot has no pending pointer after write")
                    return@execute
                }
                // Clears every cached step key, including the descriptor, so a second setPending
                // rejects with nothing to promote until a new check-in.
                clearDownloadCache()
                // With no active bundle yet, the pending one is served right away.
                if (snapshot.active == null) {
                    val pendingDir = storage.bundleDirectory(pending.bundleId)
                    if (pendingDir.exists()) {
                        // Posted; the reply does not wait for the swap.
                        val candidate = OtaBundleToServe.Candidate(pendingDir, pending.bundleId)
                        activity?.runOnUiThread {
                            swapCandidate(config.appId, candidate, storage, coldStart = false)
                        }
                        Log.i(TAG, "[ota] auto-applied pending on first-install for bundle ${pending.bundleId}")
                    }
                }
                call.resolve(JSObject().apply {
                    put("pendingBundleId", pending.bundleId)
                    // The answer carries the pointer as stored, not the staging path that was
                    // passed in.
                    put("pendingDirectory", pending.directory)
                    put("stagedAt", pending.stagedAt)
                })
            }.onFailure { e ->
                Log.w(TAG, "[ota] setPending failed: ${e.message}")
                call.reject("Ota.setPending failed: ${e.message}")
            }
        }
    }

    @PluginMethod
    fun applyPending(call: PluginCall) {
        val config = makeConfig()
        if (config == null) {
            call.reject("OTA is not configured; call Ota.configure(...) before Ota.applyPending()")
            return
        }
        executor.execute {
            val storage = pointerStorage(config.appId)
            // A failed read is treated like no pending bundle.
            val snapshot = runCatching { storage.readSnapshot() }.getOrNull()
            val pending = snapshot?.pending
            if (pending == null) {
                // With nothing pending, the answer names what is active, or the built-in id.
                val bundleId = snapshot?.active?.bundleId ?: BUILT_IN_BUNDLE_ID
                call.resolve(JSObject().apply {
                    put("applied", false)
                    put("bundleId", bundleId)
                })
                return@execute
            }
            val pendingDir = storage.bundleDirectory(pending.bundleId)
            val candidate = OtaBundleToServe.Candidate(pendingDir, pending.bundleId)
            // The swap runs on the UI thread, which answers. The bundle is marked served and the
            // watchdog starts only if the swap succeeded.
            activity?.runOnUiThread {
                // snapshot is non-null here because a pending pointer was found.
                val decision = swapCandidate(config.appId, candidate, storage, coldStart = false)
                val bundleId = when (decision) {
                    OtaCandidateSwapDecision.MISSING -> {
                        Log.w(TAG, "[ota] applyPending: pending directory missing at ${pendingDir.absolutePath}; ignoring")
                        // On a missing directory the answer keeps the previously active id; every
                        // other decision reports the pending id.
                        snapshot.active?.bundleId ?: BUILT_IN_BUNDLE_ID
                    }
                    else -> pending.bundleId
                }
                call.resolve(JSObject().apply {
                    // A missing directory, or the pending directory already being served, answers
                    // applied = false.
                    put("applied", decision.swapTried())
                    put("bundleId", bundleId)
                })
            }
        }
    }

    @PluginMethod
    fun setAppUserId(call: PluginCall) {
        val data = call.data
        // A missing key is an error, while an explicit null clears the user id.
        if (!data.has("appUserId")) {
            call.reject("setAppUserId: missing appUserId")
            return
        }
        if (data.isNull("appUserId")) {
            // The null is stored as a slot marked explicitlySet with a null value, which is not
            // the same as the key never being written.
            persistAppUserIdSlot(null)
            call.resolve()
            return
        }
        val raw = data.opt("appUserId")
        val value: Long? =
            when (raw) {
                is Number -> {
                    val dv = raw.toDouble()
                    val lv = raw.toLong()
                    // Only whole positive numbers pass. Trace: 3.0 gives dv 3.0 and lv 3, so 3 is
                    // stored; 3.5 gives dv 3.5 but lv 3, so it is rejected; 0 and negatives fail
                    // lv < 1. Strings and booleans fall to null.
                    if (dv != lv.toDouble() || lv < 1L) null else lv
                }
                else -> null
            }
        if (value == null) {
            call.reject("setAppUserId: appUserId must be a positive integer or null")
            return
        }
        persistAppUserIdSlot(value)
        call.resolve()
    }

    private fun persistedConfig(): JSONObject? {
        // Unparsable stored JSON counts as no config.
        val raw = prefs().getString(configKey, null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /** A stored config that checkIn and the install steps can use; the serving policy asks it. */
    private fun isConfigured(): Boolean = makeConfig() != null

    /**
     * Only the publicKeys array is required here. Other missing fields become "" through
     * optString; configure always writes all of them.
     */
    private fun makeConfig(): OtaPluginConfig? {
        val c = persistedConfig() ?: return null
        val publicKeysArr = c.optJSONArray("publicKeys") ?: return null
        val publicKeys = mutableListOf<String>()
        for (i in 0 until publicKeysArr.length()) {
            publicKeys.add(publicKeysArr.optString(i))
        }
        return OtaPluginConfig(
            endpoint = c.optString("endpoint"),
            appId = c.optString("appId"),
            runtimeVersion = c.optString("runtimeVersion"),
            publicKeys = publicKeys,
            kid = c.optString("kid"),
        )
    }

    /**
     * Order of preference: the persisted id, then a normalized Android ID, then a lowercase random
     * UUID. Whichever is chosen is persisted, so later calls return it unchanged.
     */
    private fun resolveOrCreateDeviceId(): String {
        val existing = prefs().getString(OtaUpdater.PREFERENCES_DEVICE_ID_KEY, null)
        if (!existing.isNullOrBlank()) return existing
        val id = resolveNativeAndroidId() ?: UUID.randomUUID().toString().lowercase()
        prefs().edit().putString(OtaUpdater.PREFERENCES_DEVICE_ID_KEY, id).apply()
        return id
    }

    private fun resolveNativeAndroidId(): String? {
        val raw = runCatching {
            // Any exception from the settings provider gives null, which normalizeAndroidId also
            // turns into null.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        return normalizeAndroidId(raw)
    }

    @PluginMethod
    fun getNativeDeviceId(call: PluginCall) {
        val result = JSObject()
        val id = resolveNativeAndroidId()
        if (id != null) result.put("deviceId", id) else result.put("deviceId", JSONObject.NULL)
        call.resolve(result)
    }

    private fun persistAppUserIdSlot(value: Long?) {
        val obj =
            JSONObject().apply {
                put("explicitlySet", true)
                if (value == null) put("value", JSONObject.NULL) else put("value", value)
            }
        prefs().edit().putString(APP_USER_ID_KEY, obj.toString()).apply()
    }

    private fun makeRuntimeContext(appId: String): OtaRuntimeContext {
        // If package info can't be read, the app version is "0.0.0" and the native build is 0.
        val pkgInfo = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }
            .getOrNull()
        val appVersion = pkgInfo?.versionName ?: "0.0.0"
        // The long version code is narrowed to Int for the context.
        val nativeVersion = if (pkgInfo != null) packageVersionCode(pkgInfo).toInt() else 0
        val bundleVersion = activeBundleId(appId)
        return OtaRuntimeContext(
            appVersion = appVersion,
            nativeBuild = nativeVersion,
            currentBundleVersion = bundleVersion,
            locale = Locale.getDefault().toString(),
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            osVersion = Build.VERSION.RELEASE ?: "0",
        )
    }

    /**
     * Only the update is serialized; revertToBuiltIn is reported separately through the event, not
     * in this result.
     */
    private fun serialize(response: OtaCheckResponse): JSObject {
        val result = JSObject()
        val update = response.update
        if (update == null) {
            result.put("update", JSONObject.NULL)
            return result
        }
        val updateObj = JSObject().apply {
            put("id", update.id)
            put("version", update.version)
            put("manifestUrl", update.manifestUrl)
            put("bundleUrl", update.bundleUrl)
            put("sha256", update.sha256)
            put("signature", update.signature)
            put("kid", update.kid)
            put("size", update.size)
            put("mandatory", update.mandatory)
            if (update.notes != null) put("notes", update.notes)
            if (update.bundleToken != null) put("bundleToken", update.bundleToken)
        }
        result.put("update", updateObj)
        return result
    }

    // A new native build invalidates all OTA bundles and cached downloads.
    private fun autoResetOnNativeBuildChange(appId: String, storage: OtaPointerStorage) {
        // The label has the form "versionCode:versionName", for example "42:1.3.0". Any change
        // between launches triggers a reset.
        val current = readCurrentNativeBuildLabel()
        val last = prefs().getString(LAST_NATIVE_BUILD_KEY, null)
        // On the first run last is null, so the label is only recorded. A failed package read
        // gives "unknown", which differs from the next readable label and causes one reset.
        if (last != null && last != current) {
            Log.i(TAG, "[ota] native build changed ($last -> $current); resetting OTA state for appId=$appId")
            runCatching { storage.resetAll() }.onFailure { e ->
                Log.w(TAG, "[ota] resetAll failed: ${e.message}")
            }
            // Pointers, cached step keys and downloaded files are all dropped, so nothing from the
            // previous build can be staged or served.
            clearDownloadCache()
            runCatching {
                bundleCacheDir(appId).deleteRecursively()
            }
        }
        // Written on every load, so the label always reflects the last build that ran.
        prefs().edit().putString(LAST_NATIVE_BUILD_KEY, current).apply()
    }

    private fun packageVersionCode(pkgInfo: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkgInfo.longVersionCode
        else @Suppress("DEPRECATION") pkgInfo.versionCode.toLong()

    private fun readCurrentNativeBuildLabel(): String {
        val pkgInfo =
            runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrElse {
                return "unknown"
            }
        val versionCode = packageVersionCode(pkgInfo)
        return "$versionCode:${pkgInfo.versionName ?: ""}"
    }

    private fun cacheUpdateDescriptor(d: OtaUpdateDescriptor) {
        // What was downloaded or staged for another update is dropped, so setPending never
        // records it under this descriptor's id.
        if (readCachedUpdateDescriptor()?.id != d.id) clearDownloadCache()
        val obj = JSONObject().apply {
            put("id", d.id)
            put("version", d.version)
            put("manifestUrl", d.manifestUrl)
            put("bundleUrl", d.bundleUrl)
            put("sha256", d.sha256)
            put("signature", d.signature)
            put("kid", d.kid)
            put("size", d.size)
            put("mandatory", d.mandatory)
            if (d.notes != null) put("notes", d.notes)
            if (d.bundleToken != null) put("bundleToken", d.bundleToken)
        }
        prefs().edit().putString(LAST_DESCRIPTOR_KEY, obj.toString()).apply()
    }

    private fun readCachedUpdateDescriptor(): OtaUpdateDescriptor? {
        // Unparsable stored JSON gives null, which the install steps treat as no descriptor.
        val raw = prefs().getString(LAST_DESCRIPTOR_KEY, null) ?: return null
        return runCatching {
            OtaUpdateDescriptor.fromJson(JSONObject(raw))
        }.getOrNull()
    }

    private fun cacheManifestJson(json: String) {
        prefs().edit().putString(LAST_MANIFEST_JSON_KEY, json).apply()
    }

    private fun cacheManifestFilesJson(json: String) {
        prefs().edit().putString(LAST_MANIFEST_FILES_JSON_KEY, json).apply()
    }

    private fun cacheDownloadedZipPath(path: String) {
        prefs().edit().putString(LAST_ZIP_PATH_KEY, path).apply()
    }

    private fun cacheStagedDir(path: String) {
        prefs().edit().putString(LAST_STAGED_DIR_KEY, path).apply()
    }

    private fun clearDownloadCache() {
        // Only preference keys are removed; downloaded and staged files stay on disk.
        prefs().edit()
            .remove(LAST_DESCRIPTOR_KEY)
            .remove(LAST_MANIFEST_JSON_KEY)
            .remove(LAST_MANIFEST_FILES_JSON_KEY)
            .remove(LAST_ZIP_PATH_KEY)
            .remove(LAST_STAGED_DIR_KEY)
            .apply()
    }

    private fun bundleCacheDir(appId: String): File =
        File(context.cacheDir, "ota/$appId/downloads")

    private fun failResult(wireName: String): JSObject =
        JSObject().also {
            it.put("ok", false)
            it.put("reason", wireName)
        }

    // Wire format is "<alg>:<signature>".
    private fun parseSignatureEnvelope(wireSignature: String, kid: String): OtaSignatureEnvelope {
        // Splits at the first colon. Example: "a:b:c" gives alg "a" and sig "b:c". A missing colon
        // or one at index 0 fails require; downloadAndVerify catches that error and answers
        // network.
        val colon = wireSignature.indexOf(':')
        require(colon > 0) { "malformed signature: $wireSignature" }
        return OtaSignatureEnvelope(
            alg = wireSignature.substring(0, colon),
            kid = kid,
            sig = wireSignature.substring(colon + 1),
        )
    }

    /**
     * Every field read with getInt or getString throws when absent. Size and createdAt are
     * optional and become null when missing or JSON null.
     */
    private fun parseManifestV1(obj: JSONObject): OtaManifestV1 =
        OtaManifestV1(
            schemaVersion = obj.getInt("schemaVersion"),
            bundleId = obj.getString("bundleId"),
            appId = obj.getString("appId"),
            platform = obj.getString("platform"),
            runtimeVersion = obj.getString("runtimeVersion"),
            kid = obj.getString("kid"),
            webBundleVersion = obj.getString("webBundleVersion"),
            zipSha256 = obj.getString("zipSha256"),
            size = if (obj.has("size") && !obj.isNull("size")) obj.getLong("size") else null,
            createdAt = if (obj.has("createdAt") && !obj.isNull("createdAt")) obj.getString("createdAt") else null,
        )

    private fun parseManifestFiles(obj: JSONObject): List<OtaManifestFile> {
        // A manifest without a files array yields an empty list; each entry present must have a
        // path, sha256 and size.
        val arr = obj.optJSONArray("files") ?: return emptyList()
        val out = ArrayList<OtaManifestFile>(arr.length())
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            out.add(
                OtaManifestFile(
                    path = e.getString("path"),
                    sha256 = e.getString("sha256"),
                    size = e.getLong("size"),
                )
            )
        }
        return out
    }

    /**
     * Writes the same path, sha256 and size shape that deserializeManifestFiles reads back in
     * unzipAndVerifyFiles.
     */
    private fun serializeManifestFiles(files: List<OtaManifestFile>): String {
        val arr = JSONArray()
        for (f in files) {
            arr.put(
                JSONObject().apply {
                    put("path", f.path)
                    put("sha256", f.sha256)
                    put("size", f.size)
                }
            )
        }
        return arr.toString()
    }

    private fun deserializeManifestFiles(json: String): List<OtaManifestFile> {
        val arr = JSONArray(json)
        val out = ArrayList<OtaManifestFile>(arr.length())
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            out.add(
                OtaManifestFile(
                    path = e.getString("path"),
                    sha256 = e.getString("sha256"),
                    size = e.getLong("size"),
                )
            )
        }
        return out
    }

    private fun downloadHttpBytes(rawUrl: String): ByteArray {
        // Timeouts are 30 s to connect and 60 s per read, and redirects are followed. The whole
        // body is held in memory.
        val connection = URL(rawUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        connection.instanceFollowRedirects = true
        try {
            val status = connection.responseCode
            // Any status outside 200 to 299 throws, so callers never parse an error body as a
            // manifest.
            if (status !in 200..299) {
                throw IOException("HTTP $status fetching $rawUrl")
            }
            val out = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    // read returns -1 at end of stream; the n <= 0 check stops the loop there.
                    if (n <= 0) break
                    out.write(buf, 0, n)
                }
            }
            return out.toByteArray()
        } finally {
            // The connection is closed whether the read succeeded or threw.
            connection.disconnect()
        }
    }

    /**
     * Delays for deferredServe: attempt 0 waits 50 ms, 1 waits 200, 2 waits 500, and any later
     * attempt waits 1000.
     */
    private fun deferredSwapBackoffMs(attempt: Int): Long = when (attempt) {
        0 -> 50
        1 -> 200
        2 -> 500
        else -> 1000
    }

    companion object {
        private const val TAG = "OtaPlugin"
        private const val UPDATE_AVAILABLE_EVENT = "update_available"
        private const val PREFERENCES_NAME = "ota.plugin.preferences"
        /**
         * Stands for the bundle shipped in the app. It is reported wherever no OTA pointer
         * applies.
         */
        private const val BUILT_IN_BUNDLE_ID = "built-in"

        private const val APP_USER_ID_KEY = "ota.appUserId"
        private const val LAST_CHECK_IN_AT_KEY = "ota.lastCheckInAt"
        private const val CHECK_IN_ATTEMPT_KEY = "ota.checkInAttempt"

        private const val LAST_DESCRIPTOR_KEY = "ota.lastUpdateDescriptor"
        private const val LAST_MANIFEST_JSON_KEY = "ota.lastManifestJson"
        private const val LAST_MANIFEST_FILES_JSON_KEY = "ota.lastManifestFilesJson"
        private const val LAST_ZIP_PATH_KEY = "ota.lastDownloadedZipPath"
        private const val LAST_STAGED_DIR_KEY = "ota.lastStagedDir"

        private const val LAST_NATIVE_BUILD_KEY = "ota.lastNativeBuild"

        /**
         * deferredServe schedules up to this many retries after its first try.
         */
        private const val MAX_DEFERRED_SWAP_ATTEMPTS = 5

        // Rejects blank, known-bogus and non-16-hex-digit Android IDs.
        @JvmStatic
        fun normalizeAndroidId(raw: String?): String? {
            // Example: "ABCDEF0123456789" is lowercased and returned. "0", a 15-digit value or a
            // non-hex string returns null, and the caller then falls back to a random UUID.
            if (raw.isNullOrBlank()) return null
            val lower = raw.lowercase(Locale.ROOT)
            if (lower == "9774d56d682e549c" || lower == "0") return null
            if (!Regex("^[0-9a-f]{16}$").matches(lower)) return null
            return lower
        }
    }
}
