package net.telvelio.ota.plugin

import android.content.SharedPreferences
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Persists [OtaPointerSnapshot] in SharedPreferences and manages bundle directories on disk.
 */
class OtaPointerStorage(
    private val filesDir: File,
    private val appId: String,
    private val sharedPreferences: SharedPreferences,
) {
    companion object {
        const val PREFERENCES_SNAPSHOT_KEY = "ota.pointerSnapshot.v1"
        const val MAX_FAILED_RETENTION = 1
    }

    fun bundlesRoot(): File =
        File(File(File(filesDir, "ota"), appId), "bundles")

    fun bundleDirectory(bundleId: String): File =
        File(bundlesRoot(), bundleId)

    fun readSnapshot(): OtaPointerSnapshot {
        val raw = sharedPreferences.getString(PREFERENCES_SNAPSHOT_KEY, null)
            ?: return OtaPointerSnapshot.EMPTY
        return OtaPointerSnapshot.fromJsonString(raw)
    }

    fun writeSnapshot(snap: OtaPointerSnapshot) {
        // commit() writes synchronously and reports the result, so a failed write throws here
        // rather than leaving callers believing the pointer moved.
        val ok = sharedPreferences.edit()
            .putString(PREFERENCES_SNAPSHOT_KEY, snap.toJsonString())
            .commit()
        if (!ok) {
            throw java.io.IOException(
                "OtaPointerStorage.writeSnapshot: SharedPreferences.commit() failed",
            )
        }
    }

    fun resolveActiveBundleDir(): OtaResolveActiveResult {
        val snapshot = readSnapshot()
        val active = snapshot.active ?: return OtaResolveActiveResult.BuiltIn
        return OtaResolveActiveResult.Active(
            directory = bundleDirectory(active.bundleId),
            bundleId = active.bundleId,
        )
    }

    fun resolveBundleToServe(): OtaBundleToServe {
        val snapshot = readSnapshot()
        val pending = snapshot.pending
        // A pending candidate takes precedence over the active bundle when choosing what to serve.
        if (pending != null) {
            return OtaBundleToServe.Candidate(
                directory = bundleDirectory(pending.bundleId),
                bundleId = pending.bundleId,
            )
        }
        val active = snapshot.active ?: return OtaBundleToServe.BuiltIn
        return OtaBundleToServe.Active(
            directory = bundleDirectory(active.bundleId),
            bundleId = active.bundleId,
        )
    }

    /**
     * Move the verified bundle into place and update the pointer:
     * the new bundle becomes [pending]; a previous pending entry with a
     * different bundleId becomes the most recent [failed] entry and its
     * bundle dir is deleted; older failed entries beyond the retention
     * limit are removed together with their bundle dirs, except the one
     * that now holds the new pending bundle.
     */
    fun setPending(
        bundleId: String,
        stagedFrom: File,
        nowMs: Long = System.currentTimeMillis(),
    ): OtaPointerSnapshot {
        require(bundleId.isNotEmpty()) { "bundleId must be non-empty" }

        val targetDir = bundleDirectory(bundleId)
        targetDir.parentFile?.mkdirs()
        // The bundle is moved before the snapshot is written, so a failed move throws with the
        // stored pointer unchanged.
        atomicMoveDirectory(stagedFrom, targetDir)

        val current = readSnapshot()
        val newFailed = current.failed.toMutableList()
        val existingPending = current.pending
        // Staging the same bundleId again keeps it pending, not failed; its directory was just
        // replaced by the move, so deleting it would remove the new bundle.
        if (existingPending != null && existingPending.bundleId != bundleId) {
            newFailed.add(0, existingPending.copy(state = "failed"))
            bundleDirectory(existingPending.bundleId).deleteRecursively()
        }
        // New failed entries go to index 0, so trimming from the tail drops the oldest; with a
        // limit of 1 only the newest failed entry survives. A dropped entry with this bundleId
        // keeps its directory, which now holds the new pending bundle.
        while (newFailed.size > MAX_FAILED_RETENTION) {
            val dropped = newFailed.removeAt(newFailed.size - 1)
            if (dropped.bundleId != bundleId) bundleDirectory(dropped.bundleId).deleteRecursively()
        }

        // The path is relative to filesDir and mirrors bundlesRoot(), e.g. appId "app" and
        // bundleId "b1" give "ota/app/bundles/b1".
        val newSnap = OtaPointerSnapshot(
            active = current.active,
            pending = OtaPointerEntry(
                state = "pending",
                bundleId = bundleId,
                directory = "ota/$appId/bundles/$bundleId",
                stagedAt = nowMs,
            ),
            failed = newFailed.toList(),
        )
        writeSnapshot(newSnap)
        return newSnap
    }

    /**
     * Drop the snapshot and all on-disk bundle artefacts (active, pending, failed)
     * plus the staging tree.
     */
    fun resetAll() {
        // apply() writes asynchronously, and runCatching swallows deletion errors, so reset never
        // throws.
        sharedPreferences.edit().remove(PREFERENCES_SNAPSHOT_KEY).apply()
        runCatching { bundlesRoot().deleteRecursively() }
        runCatching { otaStagingDirectory(filesDir, appId).deleteRecursively() }
    }

    /**
     * Drop the staged candidate and its directory without touching the active bundle.
     */
    fun clearPending(): OtaPointerSnapshot {
        val current = readSnapshot()
        // With no pending entry, nothing is deleted or written and the snapshot is returned as
        // read.
        val pending = current.pending ?: return current
        bundleDirectory(pending.bundleId).deleteRecursively()
        val cleared = current.copy(pending = null)
        writeSnapshot(cleared)
        return cleared
    }

    /**
     * Promote the current pending bundle to active. The previously active
     * bundle (if any) is recorded at the head of the failed retention queue
     * and its directory is deleted; the oldest entry past the retention
     * limit is deleted.
     */
    fun activatePending(): OtaPointerSnapshot {
        val current = readSnapshot()
        val pending = current.pending
            ?: throw IllegalStateException("activatePending: no pending bundle")

        val newFailed = current.failed.toMutableList()
        val previousActive = current.active
        if (previousActive != null) {
            newFailed.add(0, previousActive.copy(state = "failed"))
            // Only the metadata of the previous active bundle is kept; its files are removed.
            bundleDirectory(previousActive.bundleId).deleteRecursively()
        }
        while (newFailed.size > MAX_FAILED_RETENTION) {
            val dropped = newFailed.removeAt(newFailed.size - 1)
            // The bundle being promoted keeps its directory.
            if (dropped.bundleId != pending.bundleId) bundleDirectory(dropped.bundleId).deleteRecursively()
        }

        val newActive = pending.copy(state = "active")
        val newSnap = OtaPointerSnapshot(
            active = newActive,
            pending = null,
            failed = newFailed.toList(),
        )
        writeSnapshot(newSnap)
        return newSnap
    }

    /**
     * Atomic move with rename fallback. Replaces an existing destination
     * so the second [setPending] for the same bundleId is idempotent.
     */
    private fun atomicMoveDirectory(from: File, to: File) {
        // An existing destination is cleared first so that a repeated move for the same bundleId
        // can replace it.
        if (to.exists()) {
            to.deleteRecursively()
        }
        var ok = false
        try {
            Files.move(
                from.toPath(),
                to.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
            ok = true
        } catch (_: Throwable) {
            // fall through to rename fallback
        }
        // ATOMIC_MOVE can fail, for example across file stores, and renameTo is tried before
        // giving up.
        if (!ok && !from.renameTo(to)) {
            throw java.io.IOException("atomicMoveDirectory: failed to rename ${from.path} -> ${to.path}")
        }
    }
}
