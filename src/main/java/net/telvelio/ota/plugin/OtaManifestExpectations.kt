package net.telvelio.ota.plugin

/**
 * The values the native side expects the manifest to echo.
 */
data class OtaManifestExpectations(
    val appId: String,
    val platform: String,
    val runtimeVersion: String,
    val bundleId: String,
    val kid: String,
    val zipSha256: String,
)
