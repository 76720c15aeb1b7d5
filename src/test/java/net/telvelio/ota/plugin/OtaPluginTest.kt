package net.telvelio.ota.plugin

import com.getcapacitor.JSObject
import net.telvelio.ota.plugin.OtaTestHost.Companion.publish
import net.telvelio.ota.plugin.OtaTestHost.Companion.startServer
import net.telvelio.ota.server.OtaUpdateServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtaPluginTest {
    private lateinit var server: OtaUpdateServer
    private lateinit var host: OtaTestHost

    @Before fun setUp() {
        server = startServer()
        host = OtaTestHost(server)
    }

    @After fun tearDown() {
        server.close()
    }

    @Test fun wholeUpdateFromCheckInToConfirmedBundle() {
        publish(server, "b1", "1.0.1")
        host.start()
        assertTrue(host.configure().resolved != null)

        val staged = host.stageUpdate().resolved
        assertEquals("b1", staged.getString("pendingBundleId"))
        // First install: the pending bundle is served at once.
        assertEquals(host.bundleDir("b1").absolutePath, host.servedPath)

        host.call("notifyAppReady")
        val current = host.call("currentBundle").resolved
        assertEquals("b1", current.getString("id"))
        assertEquals("1.0.1", current.getString("version"))
        assertTrue(host.prefs().getString("ota.pointerSnapshot.v1", "")!!.contains("\"active\":{\"state\":\"active\""))
    }
}
