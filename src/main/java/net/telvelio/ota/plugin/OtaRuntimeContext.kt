/*
 * Immutable holder for app version, native build, bundle version, locale and device details.
 */
package net.telvelio.ota.plugin

data class OtaRuntimeContext(
    val appVersion: String,
    val nativeBuild: Int,
    val currentBundleVersion: String,
    val locale: String,
    val deviceModel: String,
    val osVersion: String,
)
