package net.telvelio.ota.plugin

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val ULID_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray()
private val ULID_RNG = SecureRandom()

/** Crockford base32 ULID, 26 characters. */
fun generateUlid(nowMs: Long = System.currentTimeMillis()): String {
    val chars = CharArray(26)
    var value = nowMs
    // Ten 5-bit characters cover 50 bits, most significant first, enough for a 48-bit millisecond
    // time.
    for (i in 9 downTo 0) {
        chars[i] = ULID_ALPHABET[(value and 0x1F).toInt()]
        value = value ushr 5
    }
    val rand = ByteArray(10)
    ULID_RNG.nextBytes(rand)
    var buffer = 0L
    var bits = 0
    var idx = 0
    for (i in 10 until 26) {
        // 10 random bytes give 80 bits, exactly 16 characters of 5 bits, so the buffer never runs
        // short.
        while (bits < 5 && idx < 10) {
            buffer = (buffer shl 8) or (rand[idx].toLong() and 0xFF)
            bits += 8
            idx++
        }
        bits -= 5
        val bucket = ((buffer ushr bits) and 0x1F).toInt()
        chars[i] = ULID_ALPHABET[bucket]
    }
    return String(chars)
}

internal fun formatIso8601Utc(epochMs: Long): String {
    // A new formatter per call, because SimpleDateFormat is not thread-safe; Locale.ROOT keeps
    // ASCII digits.
    val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date(epochMs))
}
