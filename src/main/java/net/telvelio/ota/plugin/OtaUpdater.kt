package net.telvelio.ota.plugin

import java.io.File

/**
 * Garde des chemins d'entree zip.
 *
 * Rejette NUL byte, backslash, lettre de lecteur Windows, UNC et les composants
 * `..`, `.` ou vides. Un slash de tete est tolere mais retire.
 */
internal fun normalizeZipEntryPath(raw: String): String? {
  // Returns null to reject the path, otherwise the cleaned relative path.
  if (raw.isEmpty()) return null
  // NUL byte
  for (c in raw) {
    if (c == '\u0000') return null
  }
  if (raw.indexOf('\u0000') >= 0) return null
  // Backslash Windows
  if (raw.indexOf('\\') >= 0) return null
  // Lettre de lecteur Windows (C:/...)
  if (raw.length >= 2 && raw[0].isLetter() && raw[1] == ':') return null
  // UNC (//host/share)
  if (raw.startsWith("//")) return null
  // Strip leading slash si present (chemin absolu tolere mais strippe)
  val stripped = if (raw.startsWith("/")) raw.substring(1) else raw
  // A bare "/" strips to empty and is rejected here.
  if (stripped.isEmpty()) return null
  // Trailing slash = directory entry : hors scope.
  if (stripped.endsWith("/")) return null
  // Composants interdits `..`, `.` ou vides
  val parts = stripped.split("/")
  for (p in parts) {
    if (p.isEmpty() || p == ".." || p == ".") return null
  }
  return stripped
}

/**
 * Chemin de staging sous files-dir : filesDir/ota/{appId}/staging.
 */
internal fun otaStagingDirectory(filesDir: File, appId: String): File {
  // appId is used as given as a path segment.
  return File(filesDir, "ota/$appId/staging")
}
