package net.telvelio.ota.plugin

/**
 * Result of a pending-pointer stage operation: either the updated snapshot
 * with the new pending entry, or a rejection returned as data with its reason.
 */
sealed interface OtaSetPendingOutcome {
    /**
     * Returned on success, with the staged entry given alongside the snapshot that now holds it.
     */
    data class Ok(
        val snapshot: OtaPointerSnapshot,
        val pending: OtaPointerEntry,
    ) : OtaSetPendingOutcome

    /** The stage was rejected for [reason]. */
    data class Rejected(val reason: String) : OtaSetPendingOutcome
}
