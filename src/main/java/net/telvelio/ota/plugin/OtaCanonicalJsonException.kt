package net.telvelio.ota.plugin

/**
 * Thrown by [OtaCanonicalJson] when a value cannot be serialized deterministically
 * (for example a fractional or non-finite number, or an integer outside the JS safe range).
 */
internal class OtaCanonicalJsonException(message: String) : IllegalArgumentException(message)
