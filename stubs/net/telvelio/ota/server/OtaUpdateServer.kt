// Replacement of the OTA update server, which cannot be had here: a small working server on this
// machine's loopback address, over TLS with a certificate it makes for "localhost". It builds
// each bundle's zip and manifest (files with sha256 and size, zipSha256), signs the manifest with
// Ed25519 over OtaUpdater.canonicalManifestBytes, answers POST /v1/{appId}/check from the bundles
// it holds, serves each manifest.json and bundle.zip, and records the events and check requests
// it receives. HTTP and TLS are mockwebserver3's and okhttp-tls's work.
package net.telvelio.ota.server

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import net.telvelio.ota.plugin.OtaManifestFile
import net.telvelio.ota.plugin.OtaManifestV1
import net.telvelio.ota.plugin.OtaUpdater
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/**
 * @param signingKeySeed the 32-byte Ed25519 private key seed that signs manifests.
 * @param kid the key id written into each manifest and descriptor.
 */
class OtaUpdateServer(signingKeySeed: ByteArray, private val kid: String) : Closeable {

    /** A published bundle. [zip] and [manifest] are what the server serves. */
    class Bundle(
        val appId: String,
        val runtimeVersion: String,
        val id: String,
        val version: String,
        var zip: ByteArray,
        val manifest: JSONObject,
        val signature: String,
    )

    private val signingKey = Ed25519PrivateKeyParameters(signingKeySeed, 0)
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()
    private val bundles = mutableListOf<Bundle>()
    private val checkRequests = mutableListOf<JSONObject>()
    private val events = mutableListOf<JSONObject>()

    /** While true, every check answers revertToBuiltIn. */
    @Volatile var revertToBuiltIn: Boolean = false

    fun start() {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    /** The endpoint the app's native config and configure name. */
    val endpoint: String get() = "https://localhost:${server.port}"

    /** Makes this JVM's HttpsURLConnection trust the server's certificate. */
    fun trustOnClient() {
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory())
    }

    /** Publishes every file under [folder] as one bundle. */
    fun publishFolder(appId: String, runtimeVersion: String, bundleId: String, version: String, folder: File): Bundle {
        val entries = folder.walkTopDown().filter { it.isFile }
            .map { it.relativeTo(folder).invariantSeparatorsPath to it.readBytes() }
            .sortedBy { it.first }
            .toList()
        val files = entries.map { (path, bytes) -> OtaManifestFile(path, sha256Hex(bytes), bytes.size.toLong()) }
        return publish(appId, runtimeVersion, bundleId, version, zipOf(entries), files)
    }

    /** Publishes [zip] as a bundle whose manifest lists [files]. */
    fun publish(
        appId: String,
        runtimeVersion: String,
        bundleId: String,
        version: String,
        zip: ByteArray,
        files: List<OtaManifestFile>,
    ): Bundle {
        val manifest = OtaManifestV1(
            schemaVersion = 1,
            bundleId = bundleId,
            appId = appId,
            platform = "android",
            runtimeVersion = runtimeVersion,
            kid = kid,
            webBundleVersion = version,
            zipSha256 = sha256Hex(zip),
            size = zip.size.toLong(),
            createdAt = isoNow(),
        )
        val signer = Ed25519Signer()
        signer.init(true, signingKey)
        val canonical = OtaUpdater.canonicalManifestBytes(manifest, files)
        signer.update(canonical, 0, canonical.size)
        val signature = "ed25519:" + Base64.getUrlEncoder().withoutPadding().encodeToString(signer.generateSignature())
        val manifestJson = JSONObject().apply {
            put("schemaVersion", manifest.schemaVersion)
            put("bundleId", bundleId)
            put("appId", appId)
            put("platform", manifest.platform)
            put("runtimeVersion", runtimeVersion)
            put("kid", kid)
            put("webBundleVersion", version)
            put("zipSha256", manifest.zipSha256)
            put("size", manifest.size)
            put("createdAt", manifest.createdAt)
            put("files", JSONArray().apply {
                for (f in files) put(JSONObject().put("path", f.path).put("sha256", f.sha256).put("size", f.size))
            })
        }
        val bundle = Bundle(appId, runtimeVersion, bundleId, version, zip, manifestJson, signature)
        synchronized(this) { bundles.add(bundle) }
        return bundle
    }

    /** The check request bodies received, oldest first. */
    @Synchronized fun checkRequests(): List<JSONObject> = checkRequests.toList()

    /** The telemetry events received, oldest first. */
    @Synchronized fun events(): List<JSONObject> = events.toList()

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPathSegments
        if (path.size < 3 || path[0] != "v1") return status(404)
        val appId = path[1]
        return when {
            request.method == "POST" && path.size == 3 && path[2] == "check" -> {
                val body = parse(request) ?: return status(400)
                checkRequests.add(body)
                json(checkAnswer(appId, body))
            }
            request.method == "POST" && path.size == 3 && path[2] == "event" -> {
                val received = parse(request)?.optJSONArray("events") ?: return status(400)
                for (i in 0 until received.length()) events.add(received.getJSONObject(i))
                json(JSONObject().put("accepted", received.length()))
            }
            request.method == "GET" && path.size == 5 && path[2] == "bundles" -> {
                val bundle = bundles.firstOrNull { it.appId == appId && it.id == path[3] } ?: return status(404)
                when (path[4]) {
                    "manifest.json" -> json(bundle.manifest)
                    "bundle.zip" -> MockResponse.Builder().body(Buffer().write(bundle.zip)).build()
                    else -> status(404)
                }
            }
            else -> status(404)
        }
    }

    private fun checkAnswer(appId: String, request: JSONObject): JSONObject {
        if (revertToBuiltIn) return JSONObject().put("update", JSONObject.NULL).put("revertToBuiltIn", true)
        val newest = bundles.lastOrNull {
            it.appId == appId && it.runtimeVersion == request.optString("runtimeVersion")
        }
        if (newest == null || newest.id == request.optString("currentBundleVersion")) {
            return JSONObject().put("update", JSONObject.NULL)
        }
        val base = "$endpoint/v1/$appId/bundles/${newest.id}"
        return JSONObject().put("update", JSONObject().apply {
            put("id", newest.id)
            put("version", newest.version)
            put("manifestUrl", "$base/manifest.json")
            put("bundleUrl", "$base/bundle.zip")
            put("sha256", sha256Hex(newest.zip))
            put("signature", newest.signature)
            put("kid", kid)
            put("size", newest.zip.size)
            put("mandatory", false)
        })
    }

    private fun parse(request: RecordedRequest): JSONObject? =
        runCatching { JSONObject(request.body?.utf8() ?: "") }.getOrNull()

    private fun json(body: JSONObject) =
        MockResponse.Builder().addHeader("Content-Type", "application/json").body(body.toString()).build()

    private fun status(code: Int) = MockResponse.Builder().code(code).build()

    override fun close() {
        server.close()
    }

    companion object {
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A zip of the (path, content) entries, in their order. */
        fun zipOf(entries: List<Pair<String, ByteArray>>): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                for ((path, bytes) in entries) {
                    zip.putNextEntry(ZipEntry(path))
                    zip.write(bytes)
                    zip.closeEntry()
                }
            }
            return out.toByteArray()
        }

        private fun isoNow(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())
    }
}
