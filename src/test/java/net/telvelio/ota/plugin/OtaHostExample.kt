/*
 * Runs one update end to end through OtaTestHost and prints each outcome instead of asserting,
 * showing the call order the plugin expects: configure, checkIn, downloadAndVerify,
 * unzipAndVerifyFiles, setPending, then notifyAppReady and currentBundle. The same server object
 * both publishes the bundle and answers the host, and use closes it when the block ends. The
 * second half prepares Robolectric's package manager, so that the browser plugin has an https
 * activity to resolve and the install-source plugin has an installer record to read.
 */
package net.telvelio.ota.plugin

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.cytarel.video.recorder.downloader.ExternalBrowserPlugin
import com.cytarel.video.recorder.downloader.InstallSourcePlugin
import com.getcapacitor.JSObject
import net.telvelio.ota.plugin.OtaTestHost.Companion.APP_ID
import net.telvelio.ota.plugin.OtaTestHost.Companion.RUNTIME_VERSION
import net.telvelio.ota.plugin.OtaTestHost.Companion.webFolder
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, under Robolectric: starts the update server replacement with a small web
 * folder, creates the Ota plugin over the Capacitor stand-in, and runs a whole update; then one
 * call of ExternalBrowser and of InstallSource. Run it with
 * `mvn -q test -Dtest=OtaHostExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class OtaHostExample {

    @Test fun run() {
        OtaTestHost.startServer().use { server ->
            val bundle = server.publishFolder(APP_ID, RUNTIME_VERSION, "bundle-2", "1.0.2", webFolder("1.0.2"))
            println("server ${server.endpoint} holds ${bundle.id} (${bundle.zip.size} bytes)")

            val host = OtaTestHost(server)
            host.start()
            // A null served path means the built-in bundle; before configure nothing is served
            // from storage.
            println("load: serving ${host.servedPath ?: "built-in"}")
            // Local helper that prints the resolved data, or the reject message when resolved is
            // null.
            fun run(method: String, data: JSObject = JSObject()) {
                val call = host.call(method, data)
                println("$method -> ${call.resolved ?: "rejected: ${call.rejectMessage}"}")
            }
            run("configure", host.configureData())
            run("checkIn")
            run("downloadAndVerify")
            run("unzipAndVerifyFiles")
            run("setPending")
            // On a first install setPending switches the served path at once.
            println("serving ${host.servedPath}")
            run("notifyAppReady")
            run("currentBundle")
            // Events the plugin emitted over the bridge during the run, for example
            // update_available after checkIn.
            host.bridge.events.forEach { println("event $it") }

            val browser = ComponentName("org.example.browser", "org.example.browser.Main")
            val packages = shadowOf(host.activity.packageManager)
            // An https VIEW filter with BROWSABLE and DEFAULT lets an https intent resolve to this
            // made-up activity.
            packages.addActivityIfNotPresent(browser)
            packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            })
            // Records an installer and an initiating package for this app, so InstallSource.get
            // has a source to report.
            packages.setInstallSourceInfo(host.activity.packageName, "com.android.vending", "com.android.vending")
            val external = host.bridge.registerPlugin(ExternalBrowserPlugin::class.java, JSONObject())
            val open = host.bridge.call(external, "open", JSObject().put("url", "https://example.org/"))
            // rejectCode is printed when open is rejected.
            println("ExternalBrowser.open -> ${open.resolved ?: open.rejectCode}")
            val source = host.bridge.registerPlugin(InstallSourcePlugin::class.java, JSONObject())
            println("InstallSource.get -> ${host.bridge.call(source, "get", JSObject()).resolved}")
        }
    }
}
