package net.telvelio.ota.plugin

import java.math.BigDecimal
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Deterministic RFC-8785-style serializer for `org.json` values.
 *
 * Object keys are emitted in sorted order, output is compact, and only integral
 * numbers within the JS safe integer range are accepted.
 */
internal object OtaCanonicalJson {

  /** Largest integer magnitude accepted in canonical output. */
  private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L // 2^53 - 1

  /**
   * Serialize [value] (any value decoded from `org.json`) to canonical compact JSON.
   * Unsupported numbers (non-integral, |n| > MAX_SAFE_INTEGER) throw
   * [OtaCanonicalJsonException].
   */
  fun canonicalize(value: Any?): String {
    val out = StringBuilder()
    append(out, value)
    return out.toString()
  }

  /**
   * Lone surrogates are already escaped, so UTF-8 encoding here loses no code units.
   */
  fun canonicalBytes(value: Any?): ByteArray = canonicalize(value).toByteArray(StandardCharsets.UTF_8)

  private fun append(out: StringBuilder, value: Any?) {
    when (value) {
      // A Kotlin null and org.json's NULL sentinel both serialize as the literal null.
      null, JSONObject.NULL -> out.append("null")
      is Boolean -> out.append(if (value) "true" else "false")
      is String -> appendQuoted(out, value)
      is Number -> out.append(formatNumber(value))
      is JSONArray -> {
        out.append('[')
        for (i in 0 until value.length()) {
          if (i > 0) {
            out.append(',')
          }
          append(out, value.opt(i))
        }
        out.append(']')
      }
      is JSONObject -> {
        // String's natural order compares UTF-16 code units, which is the key order RFC 8785
        // requires.
        val sortedKeys = value.keys().asSequence().toList().sorted()
        out.append('{')
        for ((index, key) in sortedKeys.withIndex()) {
          if (index > 0) {
            out.append(',')
          }
          appendQuoted(out, key)
          out.append(':')
          append(out, value.opt(key))
        }
        out.append('}')
      }
      else -> throw OtaCanonicalJsonException(
        "unsupported value type ${value.javaClass.name}",
      )
    }
  }

  private fun formatNumber(n: Number): String {
    // Every accepted number becomes an exact BigInteger first, so 3, 3L, 3.0 and
    // BigDecimal("3.00") all emit "3".
    val integer: BigInteger = when (n) {
      is Int, is Long, is Short, is Byte -> BigInteger.valueOf(n.toLong())
      is BigInteger -> n
      is BigDecimal -> runCatching { n.toBigIntegerExact() }.getOrElse {
        throw OtaCanonicalJsonException("fractional number $n")
      }
      is Double, is Float -> {
        val d = n.toDouble()
        if (d.isNaN() || d.isInfinite()) {
          throw OtaCanonicalJsonException("non-finite number")
        }
        // Rejects values like 1.5. A value like 1e20 passes this check and is rejected by the
        // range check below.
        if (d != kotlin.math.floor(d)) {
          throw OtaCanonicalJsonException("fractional number $d")
        }
        // BigDecimal(double) keeps the exact binary value, so after the floor check this
        // conversion cannot fail.
        BigDecimal(d).toBigIntegerExact()
      }
      else -> throw OtaCanonicalJsonException("unsupported number type ${n.javaClass.name}")
    }
    // Accepts -(2^53 - 1) through 2^53 - 1. A value of 2^53 = 9007199254740992 is rejected.
    if (integer.abs() > BigInteger.valueOf(MAX_SAFE_INTEGER)) {
      throw OtaCanonicalJsonException("integer outside the JS safe range: $integer")
    }
    // The value is integral, so its plain decimal form is the canonical number text.
    return integer.toString()
  }

  /**
   * Quotes a single string with the same escaping used for keys and values, including the outer
   * quotes.
   */
  fun quote(s: String): String = buildString(s.length + 2) { appendQuoted(this, s) }

  /**
   * JSON string escaping per RFC 8785:
   *  - escape `"` and `\` with a backslash;
   *  - escape C0 control characters not covered by the short forms as `\u00XX`
   *    lowercase hex (`\b`, `\f`, `\n`, `\r`, `\t` for the rest);
   *  - emit all non-ASCII unescaped. Lone (unpaired) surrogates — unrepresentable as
   *    UTF-8 — are escaped as `\uXXXX` to preserve the exact UTF-16 code units.
   */
  private fun appendQuoted(out: StringBuilder, s: String) {
    out.append('"')
    var i = 0
    while (i < s.length) {
      val c = s[i]
      when {
        c == '"' -> out.append("\\\"")
        c == '\\' -> out.append("\\\\")
        c == '\b' -> out.append("\\b")
        c == '\u000C' -> out.append("\\f")
        c == '\n' -> out.append("\\n")
        c == '\r' -> out.append("\\r")
        c == '\t' -> out.append("\\t")
        c.code < 0x20 -> appendUnicodeEscape(out, c)
        c.isHighSurrogate() -> {
          // At the end of the string there is no following unit, so the high surrogate is treated
          // as lone.
          val lowSurrogate = if (i + 1 < s.length) s[i + 1] else null
          if (lowSurrogate != null && lowSurrogate.isLowSurrogate()) {
            // Emit the valid pair's two units directly and step past the low half.
            out.append(c).append(lowSurrogate)
            i += 1
          } else {
            appendUnicodeEscape(out, c) // lone high surrogate: unrepresentable as UTF-8
          }
        }
        c.isLowSurrogate() -> appendUnicodeEscape(out, c) // lone low surrogate
        else -> out.append(c)
      }
      i += 1
    }
    out.append('"')
  }

  private fun appendUnicodeEscape(out: StringBuilder, c: Char) {
    out.append('\\').append('u')
    out.append(HEX[(c.code shr 12) and 0xF])
    out.append(HEX[(c.code shr 8) and 0xF])
    out.append(HEX[(c.code shr 4) and 0xF])
    out.append(HEX[c.code and 0xF])
  }

  private const val HEX = "0123456789abcdef"
}
