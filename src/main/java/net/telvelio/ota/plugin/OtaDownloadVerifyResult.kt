package net.telvelio.ota.plugin

import java.io.File

/**
 * Failure always carries a reason; kid and message are nullable and may be absent. Ok carries the
 * downloaded manifest text when the download fetched the manifest itself.
 */
sealed class OtaDownloadVerifyResult {
    data class Ok(val tempPath: File, val manifestText: String? = null) : OtaDownloadVerifyResult()
    data class Failure(
        val reason: OtaDownloadVerifyFailureReason,
        val kid: String?,
        val message: String? = null,
    ) : OtaDownloadVerifyResult()
}
