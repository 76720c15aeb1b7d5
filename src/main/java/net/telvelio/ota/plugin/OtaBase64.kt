/*
 * Decodes standard or URL-safe Base64, returning null instead of throwing on malformed text. Empty
 * input yields an empty array. Mixed alphabets, characters outside the chosen alphabet, impossible
 * lengths or wrong padding are rejected before the Bouncy Castle decoder sees the text.
 */
package net.telvelio.ota.plugin

import org.bouncycastle.util.encoders.Base64

/**
 * Strict standard/URL-safe Base64 parsing.
 */
internal object OtaBase64 {
  private val STANDARD = Regex("^[A-Za-z0-9+/]*={0,2}$")
  private val URL_SAFE = Regex("^[A-Za-z0-9_-]*={0,2}$")

  fun decodeOrNull(input: String): ByteArray? {
    if (input.isEmpty()) {
      return ByteArray(0)
    }

    val urlSafe = input.contains('-') || input.contains('_')
    val standard = input.contains('+') || input.contains('/')
    if (urlSafe && standard) {
      return null
    }

    val pattern = if (urlSafe) URL_SAFE else STANDARD
    if (!pattern.matches(input)) {
      return null
    }

    val coreWithoutPadding = input.trimEnd('=')
    val paddingPresent = input.length - coreWithoutPadding.length
    // A single leftover character holds only six bits, so a core of length 5 can never decode.
    if (coreWithoutPadding.length % 4 == 1) {
      return null
    }
    // Core length 6 gives (4 - 2) % 4 = 2; length 8 gives 0. Padding may be omitted but must
    // otherwise match.
    val expectedPadding = (4 - coreWithoutPadding.length % 4) % 4
    if (paddingPresent != 0 && paddingPresent != expectedPadding) {
      return null
    }

    val core = coreWithoutPadding.replace('-', '+').replace('_', '/')
    val standardInput = core + "=".repeat(expectedPadding)
    return try {
      Base64.decode(standardInput)
    } catch (e: RuntimeException) {
      null
    }
  }
}
