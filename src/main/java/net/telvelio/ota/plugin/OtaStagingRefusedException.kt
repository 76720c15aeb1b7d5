package net.telvelio.ota.plugin

/**
 * Refusal to claim staging ownership.
 */
internal class OtaStagingRefusedException(message: String) : IllegalStateException(message)
