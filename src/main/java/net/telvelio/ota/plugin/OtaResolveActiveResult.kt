/*
 * Either the active bundle's directory and id from the pointer snapshot, or the built-in bundle.
 */
package net.telvelio.ota.plugin

import java.io.File

/**
 * Outcome of [OtaPointerStorage.resolveActiveBundleDir].
 */
sealed interface OtaResolveActiveResult {
    data class Active(val directory: File, val bundleId: String) : OtaResolveActiveResult
    data object BuiltIn : OtaResolveActiveResult
}
