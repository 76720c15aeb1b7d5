package net.telvelio.ota.plugin

import java.io.File

/**
 * The bundle lineage to serve, kept together with its bundle identity.
 */
sealed interface OtaBundleToServe {
    data class Active(val directory: File, val bundleId: String) : OtaBundleToServe
    data class Candidate(val directory: File, val bundleId: String) : OtaBundleToServe
    /**
     * BuiltIn carries no directory or bundle id to check against.
     */
    data object BuiltIn : OtaBundleToServe
}
