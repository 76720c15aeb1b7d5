package net.telvelio.ota.plugin

/**
 * Parsed bundle manifest, schema version 1.
 */
data class OtaManifestV1(
  val schemaVersion: Int,
  val bundleId: String,
  val appId: String,
  val platform: String,
  val runtimeVersion: String,
  val kid: String,
  val webBundleVersion: String,
  val zipSha256: String,
  val size: Long?,
  val createdAt: String?,
)
