/*
 * Reasons an extracted bundle can fail verification, each paired with a lowercase wire string.
 */
package net.telvelio.ota.plugin

enum class OtaUnzipVerifyFailureReason(val wire: String) {
    FILES_EXTRA("files_extra"),
    FILES_MISSING("files_missing"),
    FILE_HASH("file_hash"),
    ZIP_SLIP("zip_slip"),
    SYMLINK("symlink"),
    ZIP_CORRUPT("zip_corrupt"),
}
