package net.telvelio.ota.plugin

import java.io.File

/**
 * Failure always carries a reason; kid is nullable and may be absent.
 */
sealed class OtaDownloadVerifyResult {
    data class Ok(val tempPath: File) : OtaDownloadVerifyResult()
    data class Failure(val reason: OtaDownloadVerifyFailureReason, val kid: String?) : OtaDownloadVerifyResult()
}
