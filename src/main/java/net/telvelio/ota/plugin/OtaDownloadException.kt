/*
 * An IOException that also carries a typed failure reason for callers to inspect.
 */
package net.telvelio.ota.plugin

import java.io.IOException

internal class OtaDownloadException(
  val reason: OtaDownloadVerifyFailureReason,
  message: String,
  cause: Throwable? = null,
) : IOException(message, cause)
