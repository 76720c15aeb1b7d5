package net.telvelio.ota.plugin

import org.json.JSONObject

/**
 * Cross-checks a parsed OTA manifest against the expected values. Returns a description of the first
 * mismatch, or null when everything matches.
 */
object OtaManifestChecks {
    private const val SCHEMA_VERSION = 1

    fun mismatch(manifest: JSONObject, expected: OtaManifestExpectations): String? {
        // A missing or non-numeric schemaVersion reads as -1 and fails.
        if (manifest.optInt("schemaVersion", -1) != SCHEMA_VERSION) return "schemaVersion"
        for ((key, want) in listOf(
            "appId" to expected.appId,
            "platform" to expected.platform,
            "runtimeVersion" to expected.runtimeVersion,
            "bundleId" to expected.bundleId,
            "kid" to expected.kid,
        )) {
            // Missing fields read as "" and are compared exactly, including case.
            val got = manifest.optString(key, "")
            if (got != want) return "$key: manifest=$got expected=$want"
        }
        // Hex case is ignored here, unlike the exact field checks above.
        if (!manifest.optString("zipSha256", "").equals(expected.zipSha256, ignoreCase = true)) {
            return "zipSha256 differs from descriptor.sha256"
        }
        // The ids are used as path components, so path-unsafe values are rejected.
        if (!OtaIds.isSafePathComponent(expected.bundleId)) return "unsafe bundleId"
        if (!OtaIds.isSafePathComponent(expected.appId)) return "unsafe appId"
        return null
    }
}
