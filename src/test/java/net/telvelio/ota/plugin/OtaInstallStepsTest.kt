/*
 * Drives the install steps through OtaTestHost against the test server and checks what each one
 * leaves behind: request fields, descriptors cached in preferences, emitted events, files under
 * filesDir and failure reason codes. The steps share state inside the plugin: checkIn caches the
 * offered update, downloadAndVerify fetches and verifies its zip, unzipAndVerifyFiles stages that
 * zip, and setPending moves the staged files into the bundle directory. Download and unzip
 * failures resolve with a reason, while a failed checkIn, a missing configuration or a setPending
 * with no staged bundle for the current offer reject.
 */
package net.telvelio.ota.plugin

import com.getcapacitor.JSObject
import java.io.File
import net.telvelio.ota.plugin.OtaTestHost.Companion.APP_ID
import net.telvelio.ota.plugin.OtaTestHost.Companion.RUNTIME_VERSION
import net.telvelio.ota.plugin.OtaTestHost.Companion.publish
import net.telvelio.ota.server.OtaUpdateServer.Companion.sha256Hex
import net.telvelio.ota.server.OtaUpdateServer.Companion.zipOf
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** checkIn, downloadAndVerify, unzipAndVerifyFiles and setPending. */
@RunWith(RobolectricTestRunner::class)
class OtaInstallStepsTest : OtaHostTestBase() {

    /**
     * Turning off the cold-start check-in makes each test's explicit checkIn the first request the
     * server sees.
     */
    private fun startConfigured() {
        host.start()
        host.configure(checkInOnColdStart = false)
    }

    @Test fun checkInSendsTheRequestCachesTheUpdateAndAnnouncesIt() {
        publish(server, "b1", "1.0.1")
        startConfigured()

        val update = host.call("checkIn").resolved.getJSONObject("update")

        assertEquals("b1", update.getString("id"))
        assertEquals("1.0.1", update.getString("version"))
        // The same descriptor is both emitted as update_available and persisted under
        // ota.lastUpdateDescriptor.
        assertEquals("b1", host.events("update_available").single().data.getJSONObject("update").getString("id"))
        assertEquals("b1", JSONObject(host.prefs().getString("ota.lastUpdateDescriptor", null)!!).getString("id"))
        val request = server.checkRequests().single()
        assertEquals("android", request.getString("platform"))
        assertEquals(RUNTIME_VERSION, request.getString("runtimeVersion"))
        // Nothing has been installed yet, so the request reports the built-in bundle.
        assertEquals("built-in", request.getString("currentBundleVersion"))
        assertEquals("1.2.0", request.getString("appVersion"))
        assertEquals(7, request.getInt("nativeBuild"))
        // The request carries the same id that getDeviceId returns.
        assertEquals(host.call("getDeviceId").resolved.getString("deviceId"), request.getString("deviceId"))
        assertTrue(host.prefs().getLong("ota.lastCheckInAt", 0) > 0)
    }

    @Test fun checkInSendsTheAppUserIdSlot() {
        startConfigured()
        host.call("checkIn")
        host.call("setAppUserId", JSObject().apply { put("appUserId", JSONObject.NULL) })
        host.call("checkIn")
        host.call("setAppUserId", JSObject().apply { put("appUserId", 42) })
        host.call("checkIn")

        // Three check-ins show the three states of appUserId: never set leaves the key out, set to
        // JSON null sends null, and set to 42 sends 42.
        val (neverSet, cleared, value) = server.checkRequests()
        assertFalse(neverSet.has("appUserId"))
        assertTrue(cleared.has("appUserId") && cleared.isNull("appUserId"))
        assertEquals(42L, value.getLong("appUserId"))
    }

    @Test fun checkInAnswersNoUpdateForTheCurrentBundle() {
        publish(server, "b1")
        startConfigured()
        host.stageUpdate()
        host.call("notifyAppReady")

        val answer = host.call("checkIn").resolved

        // Once b1 is confirmed the request names it as current, and the server answers with no
        // update.
        assertTrue(answer.isNull("update"))
        assertEquals("b1", server.checkRequests().last().getString("currentBundleVersion"))
        // The no-update answer emits nothing, so only the earlier offer produced the single event.
        assertEquals(1, host.events("update_available").size)
    }

    @Test fun aServerDirectedRevertResetsAndServesTheBuiltInBundle() {
        publish(server, "b1")
        host.start()
        host.install()
        // With the server directing a revert, the next checkIn emits update_available carrying
        // revertToBuiltIn, deletes the installed bundle and points the bridge back at the public
        // assets.
        server.revertToBuiltIn = true

        host.call("checkIn")

        val revert = host.events("update_available").last().data
        assertTrue(revert.getBoolean("revertToBuiltIn"))
        assertNull(host.servedPath)
        assertEquals("public", host.bridge.serverAssetPath)
        assertFalse(host.bundleDir("b1").exists())
        assertEquals("built-in", host.call("currentBundle").resolved.getString("id"))
    }

    @Test fun aFailedCheckInRejectsAndCountsTheAttempt() {
        startConfigured()
        // Closing the server before the request makes checkIn fail with a network error.
        server.close()

        val call = host.call("checkIn")

        assertEquals("OTA check-in failed", call.rejectMessage)
        assertTrue(call.rejectException is OtaCheckInError.Network)
        // Each failed attempt adds one to ota.checkInAttempt, the counter the cold-start backoff
        // reads.
        assertEquals(1, host.prefs().getInt("ota.checkInAttempt", 0))
        host.call("checkIn")
        assertEquals(2, host.prefs().getInt("ota.checkInAttempt", 0))
    }

    @Test fun stepsRejectWhenNotConfigured() {
        host.start()
        for (method in listOf("checkIn", "downloadAndVerify", "unzipAndVerifyFiles", "setPending", "applyPending")) {
            // The method name labels whichever assertion fails.
            assertNotNull(method, host.call(method).rejectMessage)
        }
    }

    @Test fun downloadAndVerifyKeepsAVerifiedZip() {
        val bundle = publish(server, "b1")
        startConfigured()
        host.call("checkIn")

        val result = host.call("downloadAndVerify").resolved

        assertTrue(result.getBoolean("ok"))
        // The temp file hashes the same as the published zip, so it was kept byte for byte.
        assertEquals(sha256Hex(bundle.zip), sha256Hex(File(result.getString("tempPath")).readBytes()))
    }

    @Test fun downloadAndVerifyFailures() {
        startConfigured()
        fun checkInAndDownload(): JSObject {
            host.call("checkIn")
            return host.call("downloadAndVerify").resolved
        }
        // Nothing offered yet.
        assertEquals("network", host.call("downloadAndVerify").resolved.getString("reason"))

        // Appending a byte after publishing changes the served zip, so it no longer matches and
        // the reason is hash.
        publish(server, "hash").zip += byteArrayOf(1)
        assertEquals("hash", checkInAndDownload().getString("reason"))

        // Changing a manifest field after publishing yields the reason signature.
        publish(server, "signature").manifest.put("webBundleVersion", "9.9.9")
        assertEquals("signature", checkInAndDownload().getString("reason"))

        // Against a server started with kid retired-key the result is unknown_kid, and that kid is
        // echoed back.
        OtaTestHost.startServer(kid = "retired-key").use { retired ->
            val other = OtaTestHost(retired)
            other.start()
            other.configure(checkInOnColdStart = false)
            publish(retired, "unknown")
            other.call("checkIn")
            val result = other.call("downloadAndVerify").resolved
            assertEquals("unknown_kid", result.getString("reason"))
            assertEquals("retired-key", result.getString("kid"))
        }
        server.trustOnClient()

        publish(server, "network")
        host.call("checkIn")
        server.close()
        // An update was offered, but the server is gone before the download, which also reports
        // network.
        assertEquals("network", host.call("downloadAndVerify").resolved.getString("reason"))
    }

    /**
     * Each case publishes a zip and a manifest file list that disagree in exactly one way.
     */
    @Test fun unzipAndVerifyFilesFailures() {
        startConfigured()
        val app = "console.log(1)".toByteArray()
        val style = "body{}".toByteArray()
        val appFile = OtaManifestFile("app.js", sha256Hex(app), app.size.toLong())
        val styleFile = OtaManifestFile("style.css", sha256Hex(style), style.size.toLong())
        // A 64 KiB entry whose half-length copy cuts its data short, giving zip_corrupt.
        val big = ByteArray(64 * 1024) { (it * 31 % 251).toByte() }
        val bigZip = zipOf(listOf("big.bin" to big))
        val cases = listOf(
            Triple("zip_slip", zipOf(listOf("../app.js" to app)), listOf(appFile.copy(path = "../app.js"))),
            Triple("files_extra", zipOf(listOf("app.js" to app, "style.css" to style)), listOf(appFile)),
            Triple("files_missing", zipOf(listOf("app.js" to app)), listOf(appFile, styleFile)),
            Triple("file_hash", zipOf(listOf("app.js" to app)), listOf(appFile.copy(sha256 = sha256Hex(style)))),
            Triple(
                "zip_corrupt",
                bigZip.copyOf(bigZip.size / 2),
                listOf(OtaManifestFile("big.bin", sha256Hex(big), big.size.toLong())),
            ),
        )
        for ((reason, zip, files) in cases) {
            // The reason also serves as the bundle id, with underscores turned into hyphens
            // (zip_slip becomes zip-slip), so each round is a new offer.
            server.publish(APP_ID, RUNTIME_VERSION, reason.replace('_', '-'), "1", zip, files)
            host.call("checkIn")
            // The download has to pass, so the failure is pinned on the unzip step.
            assertTrue(reason, host.call("downloadAndVerify").resolved.getBoolean("ok"))

            val result = host.call("unzipAndVerifyFiles").resolved

            assertEquals(reason, result.getString("reason"))
            if (reason == "files_extra") assertEquals("style.css", result.getString("offendingPath"))
            // Every failed unzip removes the staging directory.
            assertFalse(reason, File(host.activity.filesDir, "ota/$APP_ID/staging").exists())
        }
    }

    @Test fun unzipStagesTheFilesAndSetPendingWritesThePointer() {
        publish(server, "b1")
        startConfigured()
        host.call("checkIn")
        host.call("downloadAndVerify")

        // The bundle that publish builds stages three files.
        assertEquals(3, host.call("unzipAndVerifyFiles").resolved.getInt("stagedFileCount"))
        val pending = host.call("setPending").resolved

        assertEquals("b1", pending.getString("pendingBundleId"))
        // pendingDirectory is relative to filesDir.
        assertEquals("ota/$APP_ID/bundles/b1", pending.getString("pendingDirectory"))
        assertTrue(pending.getLong("stagedAt") > 0)
        assertTrue(File(host.bundleDir("b1"), "js/app.js").isFile)
        // The first install is served at once.
        assertEquals(host.bundleDir("b1").absolutePath, host.servedPath)
        // The steps' cache is spent: nothing is staged any more.
        assertNotNull(host.call("setPending").rejectMessage)
    }

    @Test fun setPendingRejectsWhatWasStagedForAnOlderOffer() {
        publish(server, "b1")
        startConfigured()
        host.call("checkIn")
        host.call("downloadAndVerify")
        host.call("unzipAndVerifyFiles")
        publish(server, "b2")
        host.call("checkIn")

        // Files staged for b1 no longer match the newer b2 offer, so setPending rejects and no b2
        // directory is created.
        assertNotNull(host.call("setPending").rejectMessage)
        assertFalse(host.bundleDir("b2").exists())
    }

    @Test fun aBundleThatFailedBeforeKeepsItsFilesWhenStagedAndActivatedAgain() {
        val filesDir = host.activity.filesDir
        // Works on OtaPointerStorage directly, with no plugin calls in between.
        val storage = OtaPointerStorage(filesDir, APP_ID, host.prefs())
        fun stage(id: String) =
            storage.setPending(id, File(filesDir, "staged-$id").apply { mkdirs(); File(this, "index.html").writeText(id) })
        fun files(id: String) = File(storage.bundleDirectory(id), "index.html").readText()

        stage("b1")
        stage("b2")
        stage("b1")
        // Staging b1, then b2, then b1 again leaves b1's own files in its directory.
        assertEquals("b1", files("b1"))

        storage.activatePending()
        stage("b2")
        storage.activatePending()
        // After b1 is activated, staging b2 a second time and activating it still shows b2's
        // files.
        assertEquals("b2", files("b2"))
    }

    @Test fun setPendingWithAnActiveBundleWaitsForApply() {
        publish(server, "b1")
        host.start()
        host.install()
        publish(server, "b2")

        host.stageUpdate()

        // With b1 already active, staging b2 leaves b1 as both the served and the current bundle.
        assertEquals(host.bundleDir("b1").absolutePath, host.servedPath)
        assertEquals("b1", host.call("currentBundle").resolved.getString("id"))
    }
}
