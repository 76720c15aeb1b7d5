/*
 * Checks which web bundle the bridge serves as the Ota plugin's methods run. Each test gets a
 * fresh replacement update server and host from OtaHostTestBase and publishes bundles on that
 * server. It installs them through configure, checkIn, download, unzip, setPending and
 * notifyAppReady. It then calls plugin methods by name and reads their answers, the bridge's
 * served directory and the pointer snapshot kept in SharedPreferences; restart() runs load() again
 * over the same app data.
 */
package net.telvelio.ota.plugin

import net.telvelio.ota.plugin.OtaTestHost.Companion.APP_ID
import net.telvelio.ota.plugin.OtaTestHost.Companion.publish
import net.telvelio.ota.plugin.OtaTestHost.Companion.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the WebView serves: applyPending, reload, notifyAppReady, the watchdog, revert, disable. */
@RunWith(RobolectricTestRunner::class)
class OtaServingTest : OtaHostTestBase() {

    /** b1 installed and active, b2 staged as pending behind it. */
    private fun activeWithPending() {
        publish(server, "b1")
        host.start()
        host.install()
        // b2 must be published only after install: the server offers the last published bundle, so
        // publishing it earlier would make install take b2 instead of b1.
        publish(server, "b2")
        host.stageUpdate()
    }

    /**
     * Active and pending pointers as the plugin stored them; the !! fails the test if the plugin
     * never wrote a snapshot.
     */
    private fun snapshot() = JSONObject(host.prefs().getString("ota.pointerSnapshot.v1", null)!!)

    @Test fun reloadAndApplyPendingServeTheCandidateOnce() {
        activeWithPending()

        // The first reload swaps the served directory to the pending b2 and marks it as the served
        // candidate.
        val reloaded = host.call("reload").resolved
        assertTrue(reloaded.getBoolean("reloaded"))
        assertTrue(reloaded.getBoolean("isCandidate"))
        assertEquals("b2", reloaded.getString("bundleId"))
        assertEquals(host.bundleDir("b2").absolutePath, host.servedPath)

        // Already served.
        assertFalse(host.call("reload").resolved.getBoolean("reloaded"))
        // Once b2 is served, applyPending has nothing to swap but still names the pending b2.
        val again = host.call("applyPending").resolved
        assertFalse(again.getBoolean("applied"))
        assertEquals("b2", again.getString("bundleId"))

        // The candidate was marked served, so ready activates it.
        host.call("notifyAppReady")
        // Ready promotes b2 only because reload served it first; compare
        // notifyAppReadyLeavesAnUnservedPendingAlone.
        assertEquals("b2", snapshot().getJSONObject("active").getString("bundleId"))
        assertFalse(host.call("reload").resolved.getBoolean("reloaded"))
    }

    @Test fun applyPendingSwapsAndAnswersForAMissingDirectory() {
        activeWithPending()

        val applied = host.call("applyPending").resolved
        assertTrue(applied.getBoolean("applied"))
        assertEquals(host.bundleDir("b2").absolutePath, host.servedPath)

        // b2 was applied but never made ready, so b1 stays active while b3 becomes the new
        // pending.
        publish(server, "b3")
        host.stageUpdate()
        host.bundleDir("b3").deleteRecursively()
        // With b3's directory gone, applyPending declines and reports the active b1.
        val missing = host.call("applyPending").resolved
        assertFalse(missing.getBoolean("applied"))
        assertEquals("b1", missing.getString("bundleId"))
        val notReloaded = host.call("reload").resolved
        assertFalse(notReloaded.getBoolean("reloaded"))
        assertEquals("b3", notReloaded.getString("bundleId"))
        // The earlier swap to b2 stays in place because neither failed call changed the served
        // directory.
        assertEquals(host.bundleDir("b2").absolutePath, host.servedPath)
    }

    @Test fun notifyAppReadyLeavesAnUnservedPendingAlone() {
        activeWithPending()

        // Nothing served b2, so ready must not promote it.
        host.call("notifyAppReady")

        assertEquals("b1", snapshot().getJSONObject("active").getString("bundleId"))
        assertEquals("b2", snapshot().getJSONObject("pending").getString("bundleId"))
    }

    @Test fun theWatchdogRollsBackACandidateServedAtStartThatNeverGotReady() {
        activeWithPending()

        // The app starts again: load serves the candidate and arms the watchdog.
        val restarted = restart()
        assertEquals(host.bundleDir("b2").absolutePath, restarted.servedPath)

        // This waits up to 30 s, longer than waitUntil's default of 20 s, for the watchdog. It
        // waits for both signs of the rollback: the event reaching the server and the served
        // directory leaving b2.
        waitUntil(timeoutMs = 30_000) { server.events().isNotEmpty() && restarted.servedPath != host.bundleDir("b2").absolutePath }
        assertEquals(host.bundleDir("b1").absolutePath, restarted.servedPath)
        assertTrue(snapshot().isNull("pending"))
        assertFalse(host.bundleDir("b2").exists())
        // The count is 1 after this first rollback of b2, matching the event's attempt.
        assertEquals(1, OtaWatchdog.readRollbackRecord(host.activity.filesDir, APP_ID, "b2")!!.count)
        val event = server.events().single()
        assertEquals("rollback", event.getString("eventType"))
        assertEquals("b2", event.getString("bundleId"))
        assertEquals("watchdog_timeout", event.getString("reason"))
        assertEquals(1, event.getInt("attempt"))
    }

    @Test fun revertToBuiltInServesTheShippedBundle() {
        publish(server, "b1")
        host.start()
        host.install()

        val reverted = host.call("revertToBuiltIn").resolved

        assertTrue(reverted.getBoolean("reverted"))
        assertEquals("built-in", reverted.getString("bundleId"))
        // A null base path means the app is served from the APK assets; "public" is the bridge's
        // asset path.
        assertNull(host.servedPath)
        assertEquals("public", host.bridge.serverAssetPath)
        assertFalse(host.bundleDir("b1").exists())
        // A second revert is a no-op, and there is no pending bundle left to reload.
        assertFalse(host.call("revertToBuiltIn").resolved.getBoolean("reverted"))
        assertFalse(host.call("reload").resolved.getBoolean("reloaded"))
    }

    @Test fun disableForgetsTheConfigSoTheNextStartServesNothing() {
        publish(server, "b1")
        host.start()
        host.install()

        host.call("disable")

        // restart() passes the full native config again, yet nothing is served. So disable
        // outlasts the native config while leaving b1's files on disk.
        assertNull(restart().servedPath)
        assertTrue(host.bundleDir("b1").exists())
        assertEquals("built-in", host.call("currentBundle").resolved.getString("id"))
        // The answer reports "0.0.0", not the configured RUNTIME_VERSION.
        assertEquals("0.0.0", host.call("currentBundle").resolved.getString("runtimeVersion"))
    }
}
