package net.telvelio.ota.plugin

import java.io.File

/**
 * The one place that decides which serving path the WebView is given, and
 * that pushes that decision to the host through [OtaWebViewHost]. It never
 * reads the pointer store itself; its caller resolves a [OtaBundleToServe] and
 * hands it in, which keeps the controller testable with a fake host.
 *
 * It also owns the volatile mirrors of the served bundle and the foreground
 * flag.
 */
class OtaServeController(private val host: OtaWebViewHost) {

    /**
     * Null while the built-in bundle is served. Only a successful serveBundle sets it, together
     * with servedPath.
     */
    @Volatile
    var servedBundleId: String? = null
        private set

    /**
     * Absolute path of the directory currently being served, or `null` when
     * the built-in bundle is in use. The request-swap decision compares this
     * against an incoming candidate's directory.
     */
    @Volatile
    var servedPath: String? = null
        private set

    /**
     * While true, requestCandidateSwap defers any swap that is not a cold start.
     */
    @Volatile
    var isForeground: Boolean = false
        private set

    /**
     * The served bundle id, resolving a built-in serve to [BUILT_IN] so the
     * value is never null.
     */
    val servedBundleIdOrBuiltIn: String get() = servedBundleId ?: BUILT_IN

    /** Whether the WebView is currently serving exactly [directory]. */
    fun isServing(directory: File): Boolean = servedPath == directory.absolutePath

    /** Asks the host to serve [directory] and, on success, records it as served. */
    fun serveBundle(bundleId: String, directory: File): Boolean {
        if (!directory.isDirectory) return false
        // Stored as the absolute path because isServing compares strings, and a relative form of
        // the same directory would not match.
        val path = directory.absolutePath
        // The host is asked first. The mirror only changes when the host accepts, so a failed
        // serve leaves the previous path and id recorded.
        if (!host.serveDirectory(path)) return false
        servedPath = path
        servedBundleId = bundleId
        return true
    }

    /** Reverts the host to the built-in bundle and clears the served mirror. */
    fun serveBuiltIn(): Boolean {
        val ok = host.serveBuiltIn()
        servedPath = null
        servedBundleId = null
        return ok
    }

    /**
     * Rolls the WebView back to [target]. An active bundle is served if
     * possible, falling back to the built-in bundle otherwise; a candidate or
     * built-in target always serves the built-in bundle. Returns whether the
     * host accepted the final serve.
     */
    fun rollbackTo(target: OtaBundleToServe): Boolean = when (target) {
        is OtaBundleToServe.Active ->
            serveBundle(target.bundleId, target.directory) || serveBuiltIn()
        is OtaBundleToServe.Candidate, is OtaBundleToServe.BuiltIn -> serveBuiltIn()
    }

    /**
     * Single owner of the [OtaCandidateSwapDecision] branch logic. A missing
     * directory is rejected, and a candidate already being served is reported
     * as [ALREADY_SERVED][OtaCandidateSwapDecision.ALREADY_SERVED]. In the
     * foreground any other candidate is deferred unless [coldStart], in which
     * case it is swapped directly.
     */
    fun requestCandidateSwap(
        candidate: OtaBundleToServe.Candidate,
        coldStart: Boolean,
    ): OtaCandidateSwapDecision {
        // Checked before serveBundle, whose own directory check would otherwise turn a missing
        // candidate into FAILED.
        if (!candidate.directory.isDirectory) return OtaCandidateSwapDecision.MISSING
        // Comes before the foreground check, so a candidate already on screen reports
        // ALREADY_SERVED rather than DEFERRED.
        if (isServing(candidate.directory)) return OtaCandidateSwapDecision.ALREADY_SERVED
        if (isForeground && !coldStart) return OtaCandidateSwapDecision.DEFERRED
        return if (serveBundle(candidate.bundleId, candidate.directory)) {
            OtaCandidateSwapDecision.SWAPPED
        } else {
            OtaCandidateSwapDecision.FAILED
        }
    }

    fun onForeground() { isForeground = true }

    fun onBackground() { isForeground = false }

    companion object {
        /** Reported bundle id when the built-in bundle is being served. */
        const val BUILT_IN = "built-in"
    }
}
