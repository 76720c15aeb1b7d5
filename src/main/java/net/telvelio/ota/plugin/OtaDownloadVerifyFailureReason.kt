/*
 * Failure categories for download verification, each with its lowercase wire string.
 */
package net.telvelio.ota.plugin

enum class OtaDownloadVerifyFailureReason(val wireName: String) {
    HASH("hash"),
    SIGNATURE("signature"),
    UNKNOWN_KID("unknown_kid"),
    NETWORK("network"),
    ROLLBACK_LIMIT("rollback_limit"),
}
