/*
 * Covers the plugin's start (load), its configure checks, telemetry flushing and the device and
 * user id calls. Every scenario runs through OtaTestHost; restart() gives a new host, and later
 * asserts read back the same preferences and files, so the tests show what load does with
 * persisted pointers, config, cached descriptors and queued telemetry. Cold-start check-in and
 * telemetry posting finish off the test thread, so those tests poll with waitUntil.
 */
package net.telvelio.ota.plugin

import android.provider.Settings
import com.getcapacitor.JSObject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import net.telvelio.ota.plugin.OtaTestHost.Companion.publish
import net.telvelio.ota.plugin.OtaTestHost.Companion.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The plugin's start (load), configure and the identity methods. */
@RunWith(RobolectricTestRunner::class)
class OtaPluginTest : OtaHostTestBase() {

    @Test fun wholeUpdateFromCheckInToConfirmedBundle() {
        publish(server, "b1", "1.0.1")
        host.start()
        assertNotNull(host.configure().resolved)

        val staged = host.stageUpdate().resolved
        assertEquals("b1", staged.getString("pendingBundleId"))
        // First install: the pending bundle is served at once.
        assertEquals(host.bundleDir("b1").absolutePath, host.servedPath)

        host.call("notifyAppReady")
        val current = host.call("currentBundle").resolved
        assertEquals("b1", current.getString("id"))
        assertEquals("1.0.1", current.getString("version"))
        // currentBundle also reports the runtime version the bundle was published for.
        assertEquals(OtaTestHost.RUNTIME_VERSION, current.getString("runtimeVersion"))
    }

    /**
     * Even with a bundle published, an unconfigured start serves nothing from storage and sends no
     * check-in.
     */
    @Test fun loadDoesNothingWithoutConfig() {
        publish(server, "b1")
        host.start()
        host.call("currentBundle")

        assertNull(host.servedPath)
        assertTrue(server.checkRequests().isEmpty())
        assertEquals("built-in", host.call("currentBundle").resolved.getString("id"))
    }

    @Test fun loadServesTheActiveBundle() {
        publish(server, "b1")
        host.start()
        host.install()

        // After a restart, load serves the active bundle's directory.
        val restarted = restart()

        assertEquals(host.bundleDir("b1").absolutePath, restarted.servedPath)
    }

    @Test fun aNativeBuildChangeResetsPointersAndCaches() {
        publish(server, "b1")
        host.start()
        host.install()
        publish(server, "b2")
        host.call("checkIn")
        // The label a previous native build left.
        host.prefs().edit().putString("ota.lastNativeBuild", "6:1.1.0").commit()

        // The stored label differs from the current 7:1.2.0, the native build and app version sent
        // in check-in, so load resets the served bundle, its directory and the cached descriptor,
        // then stores the new label.
        val restarted = restart()

        assertNull(restarted.servedPath)
        assertFalse(host.bundleDir("b1").exists())
        assertEquals("built-in", restarted.call("currentBundle").resolved.getString("id"))
        assertNull(host.prefs().getString("ota.lastUpdateDescriptor", null))
        assertEquals("7:1.2.0", host.prefs().getString("ota.lastNativeBuild", null))
        // With the descriptor gone there is nothing offered to download, hence network.
        assertEquals("network", restarted.call("downloadAndVerify").resolved.getString("reason"))
    }

    @Test fun loadFlushesTheQueuedTelemetry() {
        host.start()
        host.configure(checkInOnColdStart = false)
        val queue = OtaTelemetry.queueFile(host.activity.filesDir, OtaTestHost.APP_ID)
        queue.parentFile!!.mkdirs()
        // Puts one Ready event as a JSON line straight into the queue file, the format the flush
        // reads.
        queue.writeText(
            OtaTelemetryEvent(OtaTelemetryEventType.Ready, OtaTestHost.APP_ID, "d", bundleId = "b0").toJsonString() + "\n"
        )

        restart()

        waitUntil { server.events().isNotEmpty() }
        assertEquals("ready", server.events().single().getString("eventType"))
        // A successful post empties the queue file.
        waitUntil { queue.readText().isEmpty() }
    }

    @Test fun eventsQueuedDuringABackoffWaitForIt() {
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        val posts = AtomicInteger()
        // Built directly, with a single-thread scheduler and a poster that counts its calls and
        // always answers RETRYABLE.
        val telemetry = OtaTelemetry(
            host.activity.filesDir,
            scheduler,
            poster = OtaTelemetry.HttpPoster { _, _, _, _ ->
                posts.incrementAndGet()
                OtaTelemetry.PostResult.RETRYABLE
            },
        )
        val event = OtaTelemetryEvent(OtaTelemetryEventType.Ready, OtaTestHost.APP_ID, "d", bundleId = "b0")

        // The first flush fails and backs off; the second event waits for that flush.
        telemetry.enqueue(event, server.endpoint, OtaTestHost.APP_ID, "d")
        // Submitting an empty task and waiting on it lets the task queued before it finish first,
        // because a single-thread executor runs tasks in order.
        scheduler.submit {}.get()
        telemetry.enqueue(event, server.endpoint, OtaTestHost.APP_ID, "d")
        scheduler.submit {}.get()

        // Only one post happened: the second event did not trigger a flush during the backoff, and
        // both stay queued as two lines.
        assertEquals(1, posts.get())
        assertEquals(2, OtaTelemetry.queueFile(host.activity.filesDir, OtaTestHost.APP_ID).readLines().size)
        scheduler.shutdownNow()
    }

    @Test fun coldStartChecksInOnlyWhenConfiguredToAndBackoffAllows() {
        publish(server, "b1")
        host.start()
        // The default configure leaves the cold-start check-in on, so the restarted load checks in
        // in the background.
        host.configure()

        val restarted = restart()
        waitUntil { restarted.events("update_available").isNotEmpty() }
        assertEquals("b1", restarted.events("update_available").single().data.getJSONObject("update").getString("id"))
        assertEquals(1, server.checkRequests().size)
        assertNotNull(host.prefs().getString("ota.lastUpdateDescriptor", null))

        // Three failures in a row since the last check-in: the backoff holds the next one.
        // reload runs after anything load queued on the plugin's executor.
        host.prefs().edit().putInt("ota.checkInAttempt", 3).commit()
        restart().call("reload")
        host.configure(checkInOnColdStart = false)
        host.prefs().edit().putInt("ota.checkInAttempt", 0).commit()
        // With the counter reset but checkInOnColdStart off, load skips the check-in too, so both
        // restarts leave the request count at one.
        restart().call("reload")
        assertEquals(1, server.checkRequests().size)
    }

    @Test fun configureRejectsMissingFieldsInsecureEndpointsAndMismatchesWithTheNativePins() {
        host.start()
        // A null removes the field and any other value replaces it: no appId, an empty kid, an
        // http endpoint, a runtimeVersion other than the pinned one.
        val cases = mapOf(
            "appId" to null,
            "kid" to "",
            "endpoint" to host.server.endpoint.replace("https://", "http://"),
            "runtimeVersion" to "2.0.0",
        )
        for ((key, value) in cases) {
            val data = host.configureData().apply { if (value == null) remove(key) else put(key, value) }
            assertNotNull(key, host.call("configure", data).rejectMessage)
        }
        val unknownKid = host.configureData().apply { put("kid", "other-key") }
        // A kid the native config does not pin rejects with this exact message.
        assertEquals("OTA config does not match native-pinned identity/key", host.call("configure", unknownKid).rejectMessage)
        val noKeys = host.configureData().apply { put("publicKeys", org.json.JSONArray()) }
        assertNotNull(host.call("configure", noKeys).rejectMessage)
        val otherApp = OtaTestHost(server)
        // Native config pinning another appId makes this app's config reject.
        otherApp.start(otherApp.nativeConfig().put("appId", "other-app"))
        assertNotNull(otherApp.call("configure", otherApp.configureData()).rejectMessage)
        // No rejected call stored a config.
        assertNull(host.prefs().getString("ota.config", null))

        host.configure()
        val stored = JSONObject(host.prefs().getString("ota.config", null)!!)
        assertEquals("test-key-1:8r2jAYvMuwW1T_9wF6023wfC7fcGjDLBmabjDTWSDKk", stored.getJSONArray("publicKeys").getString(0))
        // The stored config keeps exactly one entry in publicKeys.
        assertEquals(1, stored.getJSONArray("publicKeys").length())
    }

    @Test fun deviceIdsAndAppUserId() {
        host.start()
        val deviceId = host.call("getDeviceId").resolved.getString("deviceId")
        // The device id survives a restart.
        assertEquals(deviceId, restart().call("getDeviceId").resolved.getString("deviceId"))

        val resolver = host.activity.contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "ABCDEF0123456789")
        // getNativeDeviceId returns ANDROID_ID in lower case.
        assertEquals("abcdef0123456789", host.call("getNativeDeviceId").resolved.getString("deviceId"))
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // This particular ANDROID_ID value is answered with null.
        assertTrue(host.call("getNativeDeviceId").resolved.isNull("deviceId"))

        // Zero, negative, fractional and string values reject, and so does a call without
        // appUserId, and none of them stores anything.
        for (bad in listOf<Any>(0, -3, 2.5, "7")) {
            assertNotNull(bad.toString(), host.call("setAppUserId", JSObject().apply { put("appUserId", bad) }).rejectMessage)
        }
        assertNotNull(host.call("setAppUserId").rejectMessage)
        assertNull(host.prefs().getString("ota.appUserId", null))
        // 42.0 is accepted as the whole number 42 and stored with explicitlySet set to true.
        assertNull(host.call("setAppUserId", JSObject().apply { put("appUserId", 42.0) }).rejectMessage)
        assertEquals("{\"explicitlySet\":true,\"value\":42}", host.prefs().getString("ota.appUserId", null))
    }
}
