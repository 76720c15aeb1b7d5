package net.telvelio.ota.plugin

/**
 * Identity of an OTA bundle.
 *
 * @property id bundle identifier.
 * @property version release label.
 * @property runtimeVersion runtime version the bundle targets.
 */
data class OtaBundleInfo(
    val id: String,
    val version: String,
    val runtimeVersion: String,
)
