package net.telvelio.ota.plugin

/**
 * Tracks which downloaded bundle has actually been handed to JavaScript. Candidate activation is
 * allowed only after the exact bundle has been marked as served.
 */
internal class CandidateReadinessGate {
    @Volatile
    private var servedBundleId: String? = null

    fun markServed(bundleId: String) {
        servedBundleId = bundleId
    }

    fun clear() {
        servedBundleId = null
    }

    /**
     * A null pending id is never ready, even when nothing was served; ids must match exactly.
     */
    fun canActivate(pendingBundleId: String?): Boolean =
        pendingBundleId != null && pendingBundleId == servedBundleId
}
