/*
 * Describes one manifest entry by its path, SHA-256 string and size.
 */
package net.telvelio.ota.plugin

data class OtaManifestFile(
    val path: String,
    val sha256: String,
    val size: Long,
)
