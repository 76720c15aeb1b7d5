package net.telvelio.ota.plugin

/**
 * Outcome of checking that an extracted bundle tree matches its manifest
 * (no extra / missing paths, per-file hashes).
 */
sealed interface OtaUnzipVerifyResult {
    data class Ok(val stagedFileCount: Int) : OtaUnzipVerifyResult

    /**
     * offendingPath can be null, so a failure may carry no path.
     */
    data class Failure(
        val reason: OtaUnzipVerifyFailureReason,
        /** Path or short detail that caused the failure, if any. */
        val offendingPath: String?,
    ) : OtaUnzipVerifyResult
}
