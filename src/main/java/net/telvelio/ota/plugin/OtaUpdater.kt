package net.telvelio.ota.plugin

import java.io.File
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.math.min
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Garde des chemins d'entree zip.
 *
 * Rejette NUL byte, backslash, lettre de lecteur Windows, UNC et les composants
 * `..`, `.` ou vides. Un slash de tete est tolere mais retire.
 */
internal fun normalizeZipEntryPath(raw: String): String? {
  // Returns null to reject the path, otherwise the cleaned relative path.
  if (raw.isEmpty()) return null
  // NUL byte
  if (raw.indexOf('\u0000') >= 0) return null
  // Backslash Windows
  if (raw.indexOf('\\') >= 0) return null
  // Lettre de lecteur Windows (C:/...)
  if (raw.length >= 2 && raw[0].isLetter() && raw[1] == ':') return null
  // UNC (//host/share)
  if (raw.startsWith("//")) return null
  // Strip leading slash si present (chemin absolu tolere mais strippe)
  val stripped = if (raw.startsWith("/")) raw.substring(1) else raw
  // A bare "/" strips to empty and is rejected here.
  if (stripped.isEmpty()) return null
  // Trailing slash = directory entry : hors scope.
  if (stripped.endsWith("/")) return null
  // Composants interdits `..`, `.` ou vides
  val parts = stripped.split("/")
  for (p in parts) {
    if (p.isEmpty() || p == ".." || p == ".") return null
  }
  return stripped
}

/**
 * Chemin de staging sous files-dir : filesDir/ota/{appId}/staging.
 */
internal fun otaStagingDirectory(filesDir: File, appId: String): File {
  // appId is used as given as a path segment.
  return File(filesDir, "ota/$appId/staging")
}

/**
 * The connection factory can be replaced so requests can run without a real network.
 */
class OtaUpdater(
    private val connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {

    /**
     * appUserId slot semantics:
     *  - NeverSet  -> no `appUserId` on the wire.
     *  - ExplicitClear -> `"appUserId": null` (explicit clear).
     *  - Value(n) -> `"appUserId": n`.
     * Source the value from [decodeAppUserIdSlot] over SharedPreferences.
     */
    fun performCheckIn(
        config: OtaPluginConfig,
        deviceId: String,
        context: OtaRuntimeContext,
        appUserIdSlot: OtaAppUserIdSlot = OtaAppUserIdSlot.NeverSet,
    ): OtaCheckResponse {
        if (config.endpoint.isEmpty()) {
            throw OtaCheckInError.MissingConfig("endpoint")
        }

        if (config.appId.isEmpty()) {
            throw OtaCheckInError.MissingConfig("appId")
        }

        val endpointUrl = runCatching { URL(config.endpoint) }.getOrElse {
            throw OtaCheckInError.InvalidEndpoint(config.endpoint)
        }

        // Only https endpoints are accepted.
        if (!endpointUrl.protocol.equals("https", ignoreCase = true)) {
            throw OtaCheckInError.InvalidEndpoint(config.endpoint)
        }

        // Trailing slashes are trimmed to avoid "//v1". The appId is form-encoded, so "my app"
        // becomes "my+app".
        val requestUrl = URL("${config.endpoint.trimEnd('/')}/v1/${URLEncoder.encode(config.appId, "UTF-8")}/check")
        val requestBody = OtaCheckRequest(
            platform = "android",
            runtimeVersion = config.runtimeVersion,
            appVersion = context.appVersion,
            nativeBuild = context.nativeBuild,
            currentBundleVersion = context.currentBundleVersion,
            deviceId = deviceId,
            locale = context.locale,
            deviceModel = context.deviceModel,
            osVersion = context.osVersion,
            appUserId = appUserIdSlot,
        ).toJson().toString()

        val connection = try {
            connectionFactory(requestUrl).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
        } catch (error: IOException) {
            throw OtaCheckInError.Network(error)
        }

        return try {
            connection.outputStream.use { output ->
                output.write(requestBody.toByteArray(Charsets.UTF_8))
            }

            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                throw OtaCheckInError.HttpStatus(statusCode)
            }

            val rawBody = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            try {
                OtaCheckResponse.fromJson(JSONObject(rawBody))
            } catch (error: Throwable) {
                throw OtaCheckInError.Decode(error)
            }
        } catch (error: OtaCheckInError) {
            throw error
        } catch (error: IOException) {
            throw OtaCheckInError.Network(error)
        } finally {
            // The connection is disconnected on every path, including failures.
            connection.disconnect()
        }
    }

    /**
     * Download the bundle zip, hash it, and verify the Ed25519 signature.
     * Resolves which trusted key to use from [manifest.kid], then verifies
     * [canonicalManifestBytes] of the manifest and its files against the
     * envelope's `sig`. Fails on unknown kid, network error, hash mismatch,
     * or signature mismatch; the downloaded file is deleted on failure.
     */
    fun downloadAndVerify(
        config: OtaPluginConfig,
        bundleUrl: String,
        manifest: OtaManifestV1,
        manifestFiles: List<OtaManifestFile>,
        signatureEnvelope: OtaSignatureEnvelope,
        cacheDir: File,
    ): OtaDownloadVerifyResult {
        // Resolve the trusted key by kid from the configured public keys.
        val publicKeyB64 = resolvePublicKeyB64(publicKeys = config.publicKeys, kid = manifest.kid)
            ?: return OtaDownloadVerifyResult.Failure(OtaDownloadVerifyFailureReason.UNKNOWN_KID, manifest.kid)

        // The name depends only on bundleId, so a later download of the same bundle overwrites
        // this file.
        val tmp = File(cacheDir, "ota-bundle-${manifest.bundleId}.zip")
        val bytes = try {
            downloadBytes(bundleUrl)
        } catch (_: Throwable) {
            tmp.delete()
            return OtaDownloadVerifyResult.Failure(OtaDownloadVerifyFailureReason.NETWORK, null)
        }

        try {
            // The file is written before the hash and signature checks. Every later failure
            // deletes it, and on success the caller receives it.
            tmp.writeBytes(bytes)
        } catch (_: IOException) {
            tmp.delete()
            return OtaDownloadVerifyResult.Failure(OtaDownloadVerifyFailureReason.NETWORK, null)
        }

        // The hash is computed from the in-memory bytes, not from the written file.
        val zipSha = sha256Hex(bytes)
        // sha256Hex yields lowercase, so case is ignored for the manifest value.
        if (!zipSha.equals(manifest.zipSha256, ignoreCase = true)) {
            tmp.delete()
            return OtaDownloadVerifyResult.Failure(OtaDownloadVerifyFailureReason.HASH, null)
        }

        val canonicalBytes = canonicalManifestBytes(manifest, manifestFiles)
        val pubKeyRaw = base64UrlDecodeOrNull(publicKeyB64)
        val sigRaw = base64UrlDecodeOrNull(signatureEnvelope.sig)
        Log.i(
            "OtaUpdater",
            "verify: canonical=${canonicalBytes.size}B sig=${sigRaw?.size}B pub=${pubKeyRaw?.size}B kid=${signatureEnvelope.kid}",
        )
        // Log the start of the signed bytes as text for comparison with the
        // signer's canonical form.
        val headLen = minOf(120, canonicalBytes.size)
        Log.i("OtaUpdater", "verify: canonical[head]=${String(canonicalBytes.copyOfRange(0, headLen), Charsets.UTF_8)}")
        // An Ed25519 public key is 32 bytes and a signature is 64 bytes. This check also keeps the
        // BouncyCastle constructor, which reads 32 bytes from offset 0, from going out of bounds.
        if (pubKeyRaw == null || pubKeyRaw.size != 32 || sigRaw == null || sigRaw.size != 64) {
            Log.w("OtaUpdater", "verify: malformed pubkey/sig bytes")
            tmp.delete()
            return OtaDownloadVerifyResult.Failure(OtaDownloadVerifyFailureReason.SIGNATURE, null)
        }

        val sigOk = try {
            verifyEd25519(canonicalBytes, sigRaw, pubKeyRaw)
        } catch (t: Throwable) {
            Log.w("OtaUpdater", "verify: Ed25519 threw: ${t.javaClass.name}: ${t.message}", t)
            false
        }

        if (!sigOk) {
            Log.w("OtaUpdater", "verify: signature did NOT validate (canonical len=${canonicalBytes.size})")
            tmp.delete()
            return OtaDownloadVerifyResult.Failure(OtaDownloadVerifyFailureReason.SIGNATURE, null)
        }

        return OtaDownloadVerifyResult.Ok(tmp)
    }

    private fun downloadBytes(bundleUrl: String): ByteArray {
        val url = URL(bundleUrl)
        val connection = connectionFactory(url)
        connection.requestMethod = "GET"
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        // HttpURLConnection does not follow redirects that switch protocol, so an https-to-http
        // redirect returns a 3xx status and fails below.
        connection.instanceFollowRedirects = true
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("bundle download failed: $code")
            }
            // The whole bundle is held in memory.
            return connection.inputStream.use { readAllBytes(it) }
        } finally {
            connection.disconnect()
        }
    }

    // Try the BouncyCastle Ed25519 directly if present; otherwise fall back to
    // the JDK Ed25519.
    private fun verifyEd25519(payload: ByteArray, signature: ByteArray, rawPublicKey: ByteArray): Boolean {
        // BouncyCastle (preferred when available).
        try {
            val pub = org.bouncycastle.crypto.params.Ed25519PublicKeyParameters(rawPublicKey, 0)
            val signer = org.bouncycastle.crypto.signers.Ed25519Signer()
            signer.init(false, pub)
            signer.update(payload, 0, payload.size)
            return signer.verifySignature(signature)
        } catch (_: NoClassDefFoundError) {
            // fall through
        } catch (_: ClassNotFoundException) {
            // fall through
        }
        // JDK Ed25519 expects an X.509 SubjectPublicKeyInfo encoding — prefix
        // the raw 32-byte key with the standard Ed25519 OID header.
        @Suppress("MagicNumber")
        val header = byteArrayOf(
            0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
        )
        // The 12-byte prefix plus the 32-byte key gives a 44-byte X.509 encoding.
        val encoded = ByteArray(header.size + rawPublicKey.size)
        System.arraycopy(header, 0, encoded, 0, header.size)
        System.arraycopy(rawPublicKey, 0, encoded, header.size, rawPublicKey.size)
        val keyFactory = KeyFactory.getInstance("Ed25519")
        val pub = keyFactory.generatePublic(X509EncodedKeySpec(encoded))
        val sig = Signature.getInstance("Ed25519")
        sig.initVerify(pub)
        sig.update(payload)
        return sig.verify(signature)
    }

    /**
     * Unzip [zipFile] into a fresh staging directory under [filesDir] and
     * validate every file against the manifest:
     *
     *  - any entry path that cannot be normalized or resolves outside the
     *    staging dir fails as ZIP_SLIP;
     *  - every entry must be declared in the manifest (and appear only once),
     *    and every declared file must be present, with a matching SHA-256 AND size.
     *
     * On any failure the staging dir is removed.
     */
    fun unzipAndVerifyFiles(
        config: OtaPluginConfig,
        manifest: OtaManifestV1,
        manifestFiles: List<OtaManifestFile>,
        zipFile: File,
        filesDir: File,
    ): OtaUnzipVerifyResult {
        val declaredByPath = HashMap<String, OtaManifestFile>()
        // If the manifest lists a path twice, the later entry's hash and size win.
        for (mf in manifestFiles) declaredByPath[mf.path] = mf

        val seen = HashSet<String>()
        val staging = otaStagingDirectory(filesDir, config.appId)
        // Staging is recreated empty, so files from an earlier run cannot count as extracted.
        if (staging.exists()) staging.deleteRecursively()
        // mkdirs returns false when the directory already exists, so only a non-directory result
        // is treated as a failure.
        if (!staging.mkdirs() && !staging.isDirectory) {
            return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.ZIP_CORRUPT, null)
        }
        val stagingRoot = staging.canonicalPath

        try {
            ZipInputStream(zipFile.inputStream()).use { zin ->
                while (true) {
                    val entry = zin.nextEntry ?: break
                    // Directory entries are skipped. Parent directories are created from file
                    // paths when each file is written.
                    if (entry.isDirectory) continue

                    // Path resolve + path guard (zip-slip defense)
                    val normalized = normalizeZipEntryPath(entry.name) ?: run {
                        clearStaging(staging)
                        return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.ZIP_SLIP, entry.name)
                    }

                    val declared = declaredByPath[normalized] ?: run {
                        clearStaging(staging)
                        return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.FILES_EXTRA, normalized)
                    }
                    // A second entry with the same path is reported as FILES_EXTRA.
                    if (seen.contains(normalized)) {
                        clearStaging(staging)
                        return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.FILES_EXTRA, normalized)
                    }

                    // The whole entry is read into memory and checked before anything is written,
                    // so a file that fails its checks never reaches disk.
                    val bytes = readAllBytes(zin)
                    if (!sha256Hex(bytes).equals(declared.sha256, ignoreCase = true)) {
                        clearStaging(staging)
                        return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.FILE_HASH, normalized)
                    }
                    // A size mismatch is reported under the same FILE_HASH reason.
                    if (bytes.size.toLong() != declared.size) {
                        clearStaging(staging)
                        return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.FILE_HASH, normalized)
                    }

                    // The resolved destination must stay inside the staging root.
                    val dst = File(staging, normalized)
                    val dstCanon = dst.canonicalPath
                    // The separator is appended so a sibling such as "/data/ota-x/a" is not taken
                    // as inside the root "/data/ota". Canonical paths resolve ".." and symlinks
                    // before the comparison.
                    if (!(dstCanon.startsWith("$stagingRoot${File.separator}") || dstCanon == stagingRoot)) {
                        clearStaging(staging)
                        return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.ZIP_SLIP, normalized)
                    }

                    dst.parentFile?.mkdirs()
                    dst.writeBytes(bytes)
                    // A path is marked as seen only after its file is written, so the coverage
                    // check below reflects files that are actually on disk.
                    seen.add(normalized)
                }
            }
        } catch (_: IOException) {
            clearStaging(staging)
            return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.ZIP_CORRUPT, null)
        }

        // Manifest coverage: every declared file must have been extracted.
        for (mf in manifestFiles) {
            if (!seen.contains(mf.path)) {
                clearStaging(staging)
                return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.FILES_MISSING, mf.path)
            }
        }

        return OtaUnzipVerifyResult.Ok(stagedFileCount = seen.size)
    }

    private fun clearStaging(staging: File) {
        runCatching { staging.deleteRecursively() }
    }

    private fun readAllBytes(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(65_536)
        while (true) {
            val n = input.read(buf)
            // read returns -1 at end of stream. It returns 0 only for an empty buffer, so n <= 0
            // ends the loop.
            if (n <= 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    companion object {
        const val PREFERENCES_ATTEMPT_KEY = "ota.checkInAttempt"
        const val PREFERENCES_LAST_CHECK_IN_KEY = "ota.lastCheckInAt"
        const val PREFERENCES_DEVICE_ID_KEY = "ota.deviceId"

        /**
         * SharedPreferences key for the persisted `appUserId` slot. Stored as a JSON
         * blob so "never set" (absent key) is distinct from "explicitly cleared" and
         * from "numeric id". Format:
         *  - key absent              -> [OtaAppUserIdSlot.NeverSet]
         *  - `{"explicitlySet":true,"value":null}`  -> [OtaAppUserIdSlot.ExplicitClear]
         *  - `{"explicitlySet":true,"value":42}`    -> [OtaAppUserIdSlot.Value]
         */
        const val PREFERENCES_APP_USER_ID_KEY = "ota.appUserId"

        /** Validate and encode the slot blob to persist ([null] = explicit clear, >= 1 = value). */
        fun setAppUserId(value: Long?): String {
            // Zero and negative ids are rejected. Null is allowed and means an explicit clear.
            if (value != null && value < 1) {
                throw OtaCheckInError.InvalidArgument(
                    "Ota.setAppUserId: value must be a positive Long or null (got $value).",
                )
            }
            return encodeAppUserIdBlob(value)
        }

        /** Encode an imperative explicit set / clear into the persisted JSON blob. */
        fun encodeAppUserIdBlob(value: Long?): String {
            val blob = JSONObject()
            blob.put("explicitlySet", true)
            if (value == null) blob.put("value", JSONObject.NULL) else blob.put("value", value)
            return blob.toString()
        }

        /** Decode the persisted blob into a slot (defensive: corrupt -> NeverSet). */
        fun decodeAppUserIdSlot(rawJson: String?): OtaAppUserIdSlot {
            // A null or empty value, such as an absent preference key, means never set.
            if (rawJson.isNullOrEmpty()) return OtaAppUserIdSlot.NeverSet
            return runCatching {
                val json = JSONObject(rawJson)
                // A missing or false explicitlySet flag is treated as never set.
                if (!json.optBoolean("explicitlySet", false)) {
                    OtaAppUserIdSlot.NeverSet
                } else if (json.isNull("value")) {
                    OtaAppUserIdSlot.ExplicitClear
                } else {
                    val n = json.getLong("value")
                    // A stored value below 1 decodes as NeverSet. A non-numeric value throws and
                    // also becomes NeverSet.
                    if (n >= 1) OtaAppUserIdSlot.Value(n) else OtaAppUserIdSlot.NeverSet
                }
            }.getOrDefault(OtaAppUserIdSlot.NeverSet)
        }

        /** Current `getAppUserId` state derived from the persisted blob. */
        fun currentAppUserIdState(rawPreferencesValue: String?): Pair<Boolean, Long?> =
            when (val slot = decodeAppUserIdSlot(rawPreferencesValue)) {
                is OtaAppUserIdSlot.NeverSet -> false to null
                is OtaAppUserIdSlot.ExplicitClear -> true to null
                is OtaAppUserIdSlot.Value -> true to slot.value
            }

        /**
         * Find the base64 public key for [kid]. [publicKeys] entries are
         * `"<kid>:<base64>"`. Returns null when no entry matches.
         */
        fun resolvePublicKeyB64(publicKeys: List<String>, kid: String): String? {
            for (entry in publicKeys) {
                val idx = entry.indexOf(':')
                // Entries with no colon or an empty kid are skipped. The split happens at the
                // first colon, and the first matching entry wins.
                if (idx <= 0) continue
                val entryKid = entry.substring(0, idx)
                val b64 = entry.substring(idx + 1)
                if (entryKid == kid && b64.isNotEmpty()) return b64
            }
            return null
        }

        /**
         * Canonical signed bytes of a manifest: deterministic JSON (sorted keys)
         * of schemaVersion, bundleId, appId, platform, runtimeVersion, kid,
         * webBundleVersion, zipSha256, the optional `size`/`createdAt` when
         * present, and the `files` list (path, sha256, size).
         */
        fun canonicalManifestBytes(m: OtaManifestV1, files: List<OtaManifestFile> = emptyList()): ByteArray {
            val obj = JSONObject().apply {
                put("schemaVersion", m.schemaVersion)
                put("bundleId", m.bundleId)
                put("appId", m.appId)
                put("platform", m.platform)
                put("runtimeVersion", m.runtimeVersion)
                put("kid", m.kid)
                put("webBundleVersion", m.webBundleVersion)
                put("zipSha256", m.zipSha256)
                // Converting to Long makes the size print as an integer, for example "1234" and
                // not "1234.0".
                m.size?.let { put("size", it.toLong()) }
                m.createdAt?.let { put("createdAt", it) }
                val arr = JSONArray()
                // The files keep the caller's order, so the signature covers their order as well
                // as their content.
                for (f in files) {
                    val o = JSONObject()
                    o.put("path", f.path)
                    o.put("sha256", f.sha256)
                    o.put("size", f.size)
                    arr.put(o)
                }
                put("files", arr)
            }
            val canonical = canonicalize(obj)
            return canonical.toByteArray(Charsets.UTF_8)
        }

        private fun canonicalize(value: Any?): String {
            when {
                value == null || value === JSONObject.NULL -> return "null"
                value is Boolean -> return if (value) "true" else "false"
                value is Number -> return value.toString()
                value is String -> return jsonEncodeString(value)
                value is JSONArray -> {
                    return "[" + (0 until value.length()).map { canonicalize(value.get(it)) }.joinToString(",") + "]"
                }
                value is JSONObject -> {
                    // Keys are sorted by String order (UTF-16 code units). The signer must sort
                    // the same way, or the signature will not match.
                    val keys = value.keys().asSequence().toList().sorted()
                    val pairs = keys.mapNotNull { k ->
                        val v = value.opt(k) ?: return@mapNotNull null
                        "${jsonEncodeString(k)}:${canonicalize(v)}"
                    }
                    return "{" + pairs.joinToString(",") + "}"
                }
                else -> return "null"
            }
        }

        /**
         * String escaping follows JSONObject.quote. The signer's escaping must produce the same
         * bytes.
         */
        private fun jsonEncodeString(s: String): String = JSONObject.quote(s)

        fun base64UrlDecodeOrNull(input: String): ByteArray? {
            return try {
                val translated = input.replace('-', '+').replace('_', '/')
                // Pads to a multiple of 4. A length of 10 gets 2 "=" and a multiple of 4 gets
                // none. A length ≡ 1 mod 4 gets 3, which the decoder rejects, so the result is
                // null.
                val padded = translated + "=".repeat((4 - translated.length % 4) % 4)
                Base64.getDecoder().decode(padded)
            } catch (_: IllegalArgumentException) {
                null
            }
        }

        private fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            val sb = StringBuilder(digest.size * 2)
            for (b in digest) {
                // With a Byte argument, %02x prints two unsigned hex digits, so -1 becomes "ff".
                // Locale.ROOT keeps the digits ASCII.
                sb.append(String.format(Locale.ROOT, "%02x", b))
            }
            return sb.toString()
        }

        fun shouldAttemptCheckIn(
            lastAttemptAtMs: Long?,
            attempt: Int,
            nowMs: Long = System.currentTimeMillis(),
        ): Boolean {
            // With no recorded attempt, or an attempt count of 0 or less, a check-in is always
            // allowed.
            if (lastAttemptAtMs == null) {
                return true
            }

            if (attempt <= 0) {
                return true
            }

            // Exponential backoff: 2^attempt minutes, capped at 6 hours.
            val cappedAttempt = min(attempt, 8)
            // The exponent is capped at 8, so the longest delay is 2^8 × 60 = 15,360 s (256
            // minutes). Attempt 3 gives 2^3 × 60 = 480 s, or 8 minutes.
            val retryDelaySeconds = min(2.0.pow(cappedAttempt) * 60.0, 6 * 60.0 * 60.0)
            val retryDelayMs = (retryDelaySeconds * 1000.0).toLong()
            // If the clock moved backwards, the difference is negative and no attempt is allowed
            // until the clock passes lastAttemptAtMs plus the delay.
            return nowMs - lastAttemptAtMs >= retryDelayMs
        }
    }
}
