package net.telvelio.ota.plugin

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.nio.file.Files
import net.telvelio.ota.server.OtaUpdateServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the update server replacement and a host for each test; closes the server after. */
abstract class OtaHostTestBase {
    protected lateinit var server: OtaUpdateServer
    protected lateinit var host: OtaTestHost

    @Before fun startHost() {
        server = OtaTestHost.startServer()
        host = OtaTestHost(server)
    }

    @After fun closeServer() {
        server.close()
    }

    /** The host app started again over the same app data, as after a restart. */
    protected fun restart(): OtaTestHost = OtaTestHost(server).also { it.start() }
}

/**
 * The host app's part for the Ota plugin under Robolectric: an activity with a WebView and a
 * Capacitor bridge whose native config points at the update server replacement.
 */
class OtaTestHost(val server: OtaUpdateServer) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Attached to the activity's window, as in the app, so that WebView.post runs.
    val webView = WebView(activity).also { activity.setContentView(it) }
    val bridge = Bridge(activity.applicationContext, activity, webView)
    lateinit var plugin: OtaPlugin

    /** Creates the plugin as the host does at app start: over the bridge, then load(). */
    fun start(nativeConfig: JSONObject = nativeConfig()): OtaPlugin {
        plugin = bridge.registerPlugin(OtaPlugin::class.java, nativeConfig)
        idle()
        return plugin
    }

    /** As capacitor.config.json gives it under plugins.Ota. */
    fun nativeConfig(): JSONObject =
        JSONObject().put("endpoint", server.endpoint).put("appId", APP_ID).put("runtimeVersion", RUNTIME_VERSION)

    /** Runs a @PluginMethod and waits for its answer, running the UI thread's work meanwhile. */
    fun call(method: String, data: JSObject = JSObject()): PluginCall {
        val call = bridge.call(plugin, method, data)
        waitUntil { call.isDone }
        return call
    }

    fun configure(checkInOnColdStart: Boolean = true): PluginCall =
        call("configure", configureData().apply { put("checkInOnColdStart", checkInOnColdStart) })

    fun configureData(): JSObject = JSObject().apply {
        put("endpoint", server.endpoint)
        put("appId", APP_ID)
        put("runtimeVersion", RUNTIME_VERSION)
        put("kid", KID)
        // Only has to be non-empty: the stored keys come from the app's public_keys.json.
        put("publicKeys", JSONArray().put("any:key"))
    }

    /** Configure, then check-in, download, unzip, setPending and ready of the newest bundle. */
    fun install(): OtaTestHost {
        configure(checkInOnColdStart = false)
        stageUpdate()
        call("notifyAppReady")
        return this
    }

    /** Check-in, download, unzip and setPending of the server's newest bundle. */
    fun stageUpdate(): PluginCall {
        check(call("checkIn").resolved.opt("update") is JSONObject) { "no update offered" }
        check(call("downloadAndVerify").resolved.getBoolean("ok"))
        check(call("unzipAndVerifyFiles").resolved.getBoolean("ok"))
        return call("setPending")
    }

    /** The directory the WebView is served from, or null for the built-in bundle. */
    val servedPath: String? get() = bridge.serverBasePath

    fun events(name: String) = bridge.events.filter { it.eventName == name }

    fun prefs() = activity.getSharedPreferences("ota.plugin.preferences", 0)

    fun bundleDir(bundleId: String) = File(activity.filesDir, "ota/$APP_ID/bundles/$bundleId")

    companion object {
        const val APP_ID = "demo-app"
        const val RUNTIME_VERSION = "1.0.0"
        const val KID = "test-key-1"

        /** The private half of the key in src/test/assets/public_keys.json. */
        val SIGNING_SEED: ByteArray =
            java.util.Base64.getUrlDecoder().decode("dBaAwq6kIljE5-8GPnLXdGjM3y9aEc-P3G44-ZqbdVo")

        fun startServer(kid: String = KID): OtaUpdateServer =
            OtaUpdateServer(SIGNING_SEED, kid).apply {
                start()
                trustOnClient()
            }

        /**
         * A small web build. Like the app's web build, it ships a manifest.json naming its
         * version, which currentBundle reads from the installed bundle.
         */
        fun webFolder(version: String): File {
            val dir = Files.createTempDirectory("web").toFile()
            File(dir, "manifest.json").writeText(JSONObject().put("webBundleVersion", version).toString())
            File(dir, "index.html").writeText("<html><script src=\"js/app.js\"></script>$version</html>")
            File(dir, "js").mkdirs()
            File(dir, "js/app.js").writeText("console.log('app $version');")
            return dir
        }

        fun publish(server: OtaUpdateServer, bundleId: String, version: String = bundleId) =
            server.publishFolder(APP_ID, RUNTIME_VERSION, bundleId, version, webFolder(version))

        /** Runs the main looper's due work until [condition] holds. */
        fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMs
            val looper = shadowOf(Looper.getMainLooper())
            while (true) {
                looper.idle()
                if (condition()) break
                check(System.currentTimeMillis() < deadline) { "timed out waiting" }
                Thread.sleep(10)
            }
            looper.idle()
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
