/*
 * Event reasons paired with wire strings. fromWire maps null or any unmatched string, such as
 * "timeout", to Unknown rather than throwing.
 */
package net.telvelio.ota.plugin

enum class OtaEventReason(val wire: String) {
    Signature("signature"),
    HashMismatch("hash_mismatch"),
    UnzipError("unzip_error"),
    RuntimeMismatch("runtime_mismatch"),
    WatchdogTimeout("watchdog_timeout"),
    Unknown("unknown"),
    ;

    companion object {
        fun fromWire(raw: String?): OtaEventReason {
            if (raw == null) return Unknown
            return entries.firstOrNull { it.wire == raw } ?: Unknown
        }
    }
}
