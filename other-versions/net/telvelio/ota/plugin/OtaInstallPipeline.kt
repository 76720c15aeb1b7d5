package net.telvelio.ota.plugin

import android.content.SharedPreferences
import org.json.JSONObject
import java.io.File

/**
 * OTA install pipeline: `downloadAndVerify` downloads the bundle zip for the offered descriptor and
 * pins the descriptor + manifest, `unzipAndVerify` extracts and verifies the files into the staging
 * directory, and `setPending` cross-checks the staged state and hands it to
 * [OtaPointerStorage.setPending].
 */
class OtaInstallPipeline(
  private val prefs: SharedPreferences,
  private val filesDir: File,
  private val cacheDir: File,
  private val updater: OtaUpdater,
  private val platform: String = PLATFORM_ANDROID,
) {
  /** Persists the last update descriptor returned by the check-in. */
  fun cacheOfferedDescriptor(descriptor: OtaUpdateDescriptor) {
    // commit() writes synchronously, so a later offeredDescriptor() call sees this descriptor.
    prefs.edit().putString(OFFERED_DESCRIPTOR_KEY, descriptorJson(descriptor).toString()).commit()
  }

  /** The last descriptor offered by the server, or null when none is cached or it is unreadable. */
  fun offeredDescriptor(): OtaUpdateDescriptor? = readDescriptor(OFFERED_DESCRIPTOR_KEY)

  /**
   * Unlike clearDownloadState, this also drops the offered descriptor, so downloadAndVerify fails
   * until a new descriptor is cached.
   */
  fun clearAll(appId: String) {
    clearDownloadState(appId)
    prefs.edit().remove(OFFERED_DESCRIPTOR_KEY).commit()
  }

  /** Clears the download breadcrumbs (pinned descriptor, manifest, zip, staged dir+id),
   *  deleting the leftover zip + staging dir. Does NOT touch `OFFERED_DESCRIPTOR_KEY`;
   *  [clearAll] = this + descriptor. */
  private fun clearDownloadState(appId: String) {
    // The zip path is read before its key is removed; otherwise the leftover file could no longer
    // be found. A failed delete is ignored.
    prefs.getString(ZIP_PATH_KEY, null)?.let { runCatching { File(it).delete() } }
    prefs.edit()
      .remove(PINNED_DESCRIPTOR_KEY)
      .remove(MANIFEST_TEXT_KEY)
      .remove(ZIP_PATH_KEY)
      .remove(STAGED_DIR_KEY)
      .remove(STAGED_BUNDLE_ID_KEY)
      .commit()
    runCatching { otaStagingDirectory(filesDir, appId).deleteRecursively() }
  }

  /**
   * Downloads go under cacheDir, one directory per appId.
   */
  fun downloadCacheDir(appId: String): File = File(cacheDir, "ota/$appId/downloads")

  /**
   * Downloads + verifies the bundle zip for the offered update. On success the pinned state lands as
   * [PINNED_DESCRIPTOR_KEY] + [MANIFEST_TEXT_KEY] + [ZIP_PATH_KEY].
   */
  fun downloadAndVerify(config: OtaPluginConfig): OtaDownloadVerifyResult {
    // Without a cached offer there is nothing to download; this is reported as NETWORK.
    val descriptor =
      offeredDescriptor()
        ?: return OtaDownloadVerifyResult.Failure(
          OtaDownloadVerifyFailureReason.NETWORK,
          null,
          "no cached update descriptor (run checkIn first)",
        )
    // The watchdog is only asked about path-safe ids. Unsafe ids skip this check here and are
    // rejected in setPending.
    if (OtaIds.isSafePathComponent(descriptor.id) &&
      OtaWatchdog.isRollbackLimited(filesDir, config.appId, descriptor.id)
    ) {
      return OtaDownloadVerifyResult.Failure(
        OtaDownloadVerifyFailureReason.ROLLBACK_LIMIT,
        null,
        "${descriptor.id} rolled back before",
      )
    }
    // Prior pinned state is cleared only once the download is definitely going ahead.
    clearDownloadState(config.appId)
    // mkdirs() returns false when the directory already exists, so its result is not checked.
    val tempDir = downloadCacheDir(config.appId).apply { mkdirs() }
    val result = updater.downloadAndVerify(config, descriptor, platform, tempDir)
    if (result is OtaDownloadVerifyResult.Ok) {
      // Pinned state is written only on Ok. On failure the state stays cleared by
      // clearDownloadState above.
      prefs.edit()
        .putString(PINNED_DESCRIPTOR_KEY, descriptorJson(descriptor).toString())
        .putString(MANIFEST_TEXT_KEY, result.manifestText)
        .putString(ZIP_PATH_KEY, result.tempPath.absolutePath)
        .commit()
    }
    return result
  }

  /**
   * Extracts the manifest files from the pinned zip into the staging directory and verifies them.
   * After success the staged dir + bundle id are recorded and the pinned zip is deleted.
   */
  fun unzipAndVerify(config: OtaPluginConfig): OtaUnzipVerifyResult {
    val zipPath = prefs.getString(ZIP_PATH_KEY, null)
    val manifestText = prefs.getString(MANIFEST_TEXT_KEY, null)
    val pinned = readDescriptor(PINNED_DESCRIPTOR_KEY)
    // Any missing breadcrumb, including an unreadable pinned descriptor, is reported as
    // ZIP_CORRUPT.
    if (zipPath == null || manifestText == null || pinned == null) {
      return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.ZIP_CORRUPT, null)
    }
    val zipFile = File(zipPath)
    if (!zipFile.isFile) {
      return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.ZIP_CORRUPT, null)
    }
    val manifestObj =
      runCatching { JSONObject(manifestText) }.getOrNull()
        ?: return OtaUnzipVerifyResult.Failure(OtaUnzipVerifyFailureReason.ZIP_CORRUPT, null)

    // Both parses use the manifest text pinned at download time, not anything read from the zip.
    val manifest: OtaManifestV1 = OtaUpdater.parseManifestV1(manifestObj)
    val entries: List<OtaManifestFile> = OtaUpdater.parseManifestFiles(manifestObj)
    val staged =
      updater.unzipAndVerifyFiles(config, manifest, entries, zipFile, filesDir)
    // On failure the zip and ZIP_PATH_KEY are kept, so unzipAndVerify can be run again.
    if (staged is OtaUnzipVerifyResult.Ok) {
      prefs
        .edit()
        .putString(STAGED_DIR_KEY, otaStagingDirectory(filesDir, config.appId).absolutePath)
        // The manifest's bundleId, which setPending cross-checks against the descriptor.
        .putString(STAGED_BUNDLE_ID_KEY, manifest.bundleId)
        // The zip is no longer needed once the files are extracted.
        .remove(ZIP_PATH_KEY)
        .commit()
      runCatching { zipFile.delete() }
    }
    return staged
  }

  /**
   * Promotes the downloaded + extracted bundle to `pending`. Checks, in order: a staged bundle is
   * pinned; the staged id, manifest id and pinned descriptor id agree; the currently offered
   * descriptor still has the pinned id and sha256; the id is path-safe; the bundle hasn't hit its
   * rollback limit and isn't already active; the staged directory exists and any shipped
   * `.ota-manifest.json` equals the verified manifest text. Any failing check returns
   * [OtaSetPendingOutcome.Rejected].
   */
  fun setPending(
    config: OtaPluginConfig,
    storage: OtaPointerStorage,
    servedBundleId: () -> String? = { null },
    isCurrent: () -> Boolean = { true },
  ): OtaSetPendingOutcome {
    // With the default callbacks (servedBundleId null, isCurrent true) the currency gate only
    // re-checks the offered id.
    val pinned = readDescriptor(PINNED_DESCRIPTOR_KEY)
    val manifestText = prefs.getString(MANIFEST_TEXT_KEY, null)
    val stagedDirPath = prefs.getString(STAGED_DIR_KEY, null)
    val stagedBundleId = prefs.getString(STAGED_BUNDLE_ID_KEY, null)
    if (pinned == null || manifestText == null || stagedDirPath == null || stagedBundleId == null) {
      return reject("nothing to promote — call downloadAndVerify + unzipAndVerifyFiles first")
    }

    // Null when the text is not JSON or has no bundleId; that then fails the agreement check
    // below.
    val manifestBundleId =
      runCatching { JSONObject(manifestText).getString("bundleId") }.getOrNull()
    if (manifestBundleId != pinned.id || stagedBundleId != pinned.id) {
      return reject(
        "staged bundle ($stagedBundleId) / manifest ($manifestBundleId) / descriptor " +
          "(${pinned.id}) disagree",
      )
    }

    // The current offer must still be the bundle that was downloaded (same id and sha256).
    val current = offeredDescriptor()
    // The sha256 is compared ignoring case, so upper- and lower-case hex of the same digest match.
    if (current == null || current.id != pinned.id || !current.sha256.equals(pinned.sha256, ignoreCase = true)) {
      val now = current?.id ?: "none"
      return reject("server offer changed since download (now $now, staged ${pinned.id})")
    }

    // The id is used as a path component further on.
    if (!OtaIds.isSafePathComponent(pinned.id)) return reject("unsafe bundle id")

    if (OtaWatchdog.isRollbackLimited(filesDir, config.appId, pinned.id)) {
      return reject("${pinned.id} already rolled back 2 times")
    }
    val active = storage.readSnapshot().active
    // Only the download breadcrumbs are cleared; the offered descriptor stays cached.
    if (active?.bundleId == pinned.id) {
      clearDownloadState(config.appId)
      return reject("${pinned.id} is already the active bundle")
    }

    val stagedDir = File(stagedDirPath)
    if (!stagedDir.isDirectory) {
      return reject("staged directory missing at $stagedDirPath")
    }

    // A manifest shipped inside the bundle must equal the verified text; otherwise stage ours.
    val shippedManifest = File(stagedDir, BUNDLE_MANIFEST_FILE)
    if (shippedManifest.exists()) {
      // This is an exact string comparison, so even whitespace differences reject the bundle.
      if (shippedManifest.readText(Charsets.UTF_8) != manifestText) {
        return reject("bundle ships its own $BUNDLE_MANIFEST_FILE")
      }
    } else {
      // The verified text is written here, so readWebBundleVersion later finds this file before
      // manifest.json.
      shippedManifest.writeText(manifestText, Charsets.UTF_8)
    }

    return try {
      val snapshot =
        storage.setPending(
          bundleId = pinned.id,
          staged = stagedDir,
          servedBundleId = servedBundleId,
          currencyGateOpen =
            currency@{
              // Returning a reason refuses the promote; returning null lets it proceed.
              if (!isCurrent()) return@currency "reverted to built-in while staging"
              // The offer is re-read while staging; a different id refuses the promote.
              if (offeredDescriptor()?.id != pinned.id) {
                return@currency "server offer changed while staging"
              }
              null
            },
        )
      val pendingBundle =
        snapshot.pending
          ?: return reject("snapshot has no pending pointer after write")
      // Clears the offer as well, so a second setPending call rejects with "nothing to promote".
      clearAll(config.appId)
      OtaSetPendingOutcome.Ok(snapshot, pendingBundle)
    } catch (e: OtaStagingRefusedException) {
      reject(e.message ?: "staging refused")
    }
  }

  private fun reject(reason: String): OtaSetPendingOutcome =
    OtaSetPendingOutcome.Rejected(reason)

  /**
   * Null both when the key is absent and when the stored JSON does not parse.
   */
  private fun readDescriptor(key: String): OtaUpdateDescriptor? {
    val raw = prefs.getString(key, null) ?: return null
    return runCatching { OtaUpdateDescriptor.fromJson(JSONObject(raw)) }.getOrNull()
  }

  companion object {
    const val PLATFORM_ANDROID: String = "android"

    const val OFFERED_DESCRIPTOR_KEY: String = "ota.lastUpdateDescriptor"
    const val PINNED_DESCRIPTOR_KEY: String = "ota.pinnedUpdateDescriptor"
    const val MANIFEST_TEXT_KEY: String = "ota.lastManifestJson"
    const val ZIP_PATH_KEY: String = "ota.lastDownloadedZipPath"
    const val STAGED_DIR_KEY: String = "ota.lastStagedDir"

    /** The staged id ([OtaManifestV1.bundleId]). */
    const val STAGED_BUNDLE_ID_KEY: String = "ota.lastStagedBundleId"

    // Never written here; listed in ALL_KEYS only.
    private const val LEGACY_MANIFEST_FILES_KEY: String = "ota.lastManifestFilesJson"

    /** The bundle-manifest filename inside a staged bundle directory. */
    const val BUNDLE_MANIFEST_FILE: String = ".ota-manifest.json"

    /** Every preference key used by the pipeline. */
    val ALL_KEYS: List<String> =
      listOf(
        OFFERED_DESCRIPTOR_KEY,
        PINNED_DESCRIPTOR_KEY,
        MANIFEST_TEXT_KEY,
        ZIP_PATH_KEY,
        STAGED_DIR_KEY,
        STAGED_BUNDLE_ID_KEY,
        LEGACY_MANIFEST_FILES_KEY,
      )

    /**
     * notes and bundleToken are only put when non-null, so the keys are absent rather than JSON
     * null.
     */
    fun descriptorJson(d: OtaUpdateDescriptor): JSONObject =
      JSONObject()
        .put("id", d.id)
        .put("version", d.version)
        .put("manifestUrl", d.manifestUrl)
        .put("bundleUrl", d.bundleUrl)
        .put("sha256", d.sha256)
        .put("signature", d.signature)
        .put("kid", d.kid)
        .put("size", d.size)
        .put("mandatory", d.mandatory)
        .apply {
          d.notes?.let { put("notes", it) }
          d.bundleToken?.let { put("bundleToken", it) }
        }

    /**
     * The bundle's `webBundleVersion`, read from `.ota-manifest.json` or else `manifest.json` in
     * [bundleDir]. Null when neither file exists, it is unreadable, or the value is blank.
     */
    fun readWebBundleVersion(bundleDir: File): String? {
      // .ota-manifest.json wins. If it exists but cannot be parsed, manifest.json is not tried.
      val metadata =
        listOf(File(bundleDir, BUNDLE_MANIFEST_FILE), File(bundleDir, "manifest.json"))
          .firstOrNull(File::isFile)
          ?: return null
      return runCatching {
        // optString returns "" for a missing key, so takeIf turns a missing value into null.
        JSONObject(metadata.readText())
          .optString("webBundleVersion")
          .takeIf(String::isNotBlank)
      }.getOrNull()
    }
  }
}
