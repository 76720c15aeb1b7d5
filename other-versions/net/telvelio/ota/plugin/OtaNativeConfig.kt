package net.telvelio.ota.plugin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Trusted key selection and config resolution for the native OTA side.
 */
object OtaNativeConfig {

  /** Cap on how many trusted keys the native config may declare. */
  const val MAX_KEYS = 2

  private const val ED25519_KEY_BYTES = 32
  private val KID = Regex("^[A-Za-z0-9._-]{1,64}$")

  /** Validates `kid:base64pubkey` entries, bounded to [MAX_KEYS]. */
  fun parseKeyEntries(entries: List<String?>): Pair<List<String>, List<String>> {
    val valid = mutableListOf<String>()
    val diagnostics = mutableListOf<String>()
    val seen = mutableSetOf<String>()
    entries.forEachIndexed { index, entry ->
      val trimmed = entry?.trim().orEmpty()
      // A missing colon yields an empty kid and key, so the entry fails the kid check instead of
      // being read as a bare key.
      val kid = trimmed.substringBefore(':', "").trim()
      val key = trimmed.substringAfter(':', "").trim()
      val keyBytes = OtaBase64.decodeOrNull(key)
      // The order matters. Only well-formed entries reach the dedup set, and the cap is checked
      // last. An over-cap kid is still marked seen, so a later repeat of it is reported as a
      // duplicate. The first MAX_KEYS valid entries, in input order, are kept.
      when {
        !KID.matches(kid) -> diagnostics.add("#$index: missing or invalid kid")
        keyBytes == null || keyBytes.size != ED25519_KEY_BYTES ->
          diagnostics.add("#$index ($kid): key is not base64 of $ED25519_KEY_BYTES bytes")
        !seen.add(kid) -> diagnostics.add("#$index ($kid): duplicate kid")
        valid.size >= MAX_KEYS -> diagnostics.add("#$index ($kid): more than $MAX_KEYS keys")
        else -> valid.add("$kid:$key")
      }
    }
    return valid to diagnostics
  }

  /**
   * Parses the native copy of `public_keys.json` (a JSON array of
   * `{ kid, alg, publicKeyB64 }` objects) into the same `kid:b64` entries
   * [parseKeyEntries] consumes, so the bundled fallback is bound by the same
   * cardinality / format / dedup rules as the primary key source. Bare-string
   * `kid:b64` elements are accepted too.
   *
   * A non-array or empty file yields no entries, with no throw.
   */
  fun parseAssetJson(json: String): Pair<List<String>, List<String>> {
    val array = try {
      JSONArray(json)
    } catch (_: Exception) {
      // Any parse failure, including an empty string, gives no entries and a single diagnostic.
      return emptyList<String>() to listOf("not a JSON array")
    }
    val entries = buildList {
      for (i in 0 until array.length()) {
        val element = array.opt(i)
        // Other element types become null so the list keeps one slot per array index and
        // diagnostic numbers match file positions. Null reads as empty and fails the kid check.
        // optString gives "" for a missing field, so an object without a kid fails the same way.
        val entry = when (element) {
          is JSONObject -> element.optString("kid") + ":" + element.optString("publicKeyB64")
          is String -> element
          else -> null
        }
        add(entry)
      }
    }
    return parseKeyEntries(entries)
  }

  /**
   * Picks the trusted key set for one verification, fail-closed.
   *
   * Precedence is `plugins.Ota.publicKeys` FIRST, the bundled fallback ONLY when
   * that config is absent or has no valid key. With a valid
   * `plugins.Ota.publicKeys`, `public_keys.json` is not consulted at all.
   *
   * [configEntries] is `null` when `plugins.Ota.publicKeys` is absent, or the raw
   * entries when it is present (valid or not). [assetJson] is the file contents,
   * or `null` when it cannot be read. When neither source has a valid key, the
   * result is [OtaKeySelection.Invalid].
   */
  fun selectPublicKeys(configEntries: List<String>?, assetJson: String?): OtaKeySelection {
    val diagnostics = mutableListOf<String>()

    if (configEntries != null) {
      val (valid, invalid) = parseKeyEntries(configEntries)
      // Diagnostics for rejected entries are kept only when a valid key survives. Otherwise they
      // go into the summary below.
      if (valid.isNotEmpty()) {
        diagnostics.addAll(invalid.map { "plugins.Ota.publicKeys $it" })
        return OtaKeySelection.Ok(valid, "capacitor.config plugins.Ota.publicKeys", diagnostics)
      }
      // A present but fully invalid config does not fail on its own. It falls through to the
      // bundled file.
      diagnostics.add(
        "plugins.Ota.publicKeys has no valid key" +
          if (invalid.isEmpty()) " (empty)" else " (${invalid.joinToString("; ")})"
      )
    } else {
      diagnostics.add("plugins.Ota.publicKeys absent")
    }

    if (assetJson != null) {
      val (valid, invalid) = parseAssetJson(assetJson)
      if (valid.isNotEmpty()) {
        diagnostics.addAll(invalid.map { "public_keys.json $it" })
        return OtaKeySelection.Ok(valid, "assets/public_keys.json", diagnostics)
      }
      diagnostics.add(
        "public_keys.json has no valid key" +
          if (invalid.isEmpty()) " (empty)" else " (${invalid.joinToString("; ")})"
      )
    } else {
      diagnostics.add("public_keys.json missing or unreadable")
    }

    // The reason covers both sources, e.g. "plugins.Ota.publicKeys absent; public_keys.json
    // missing or unreadable".
    return OtaKeySelection.Invalid("no trusted public key: ${diagnostics.joinToString("; ")}")
  }

  /**
   * Resolves one verification's config, selecting the kid from the manifest
   * [blob] that was already read, or `null` when there is no blob to verify.
   */
  fun effectiveConfig(
    pins: OtaNativePins,
    keys: OtaKeySelection,
    blob: JSONObject?,
  ): OtaConfigResolution? {
    // This is checked before the key selection, so an invalid key set is not reported while there
    // is nothing to verify.
    blob ?: return null
    val usableKeys = when (keys) {
      is OtaKeySelection.Invalid -> return OtaConfigResolution.Rejected(keys.reason)
      is OtaKeySelection.Ok -> keys.keys
    }
    // Kids cannot contain ':', so the text before the first colon is the whole kid. Ok as built by
    // selectPublicKeys always has at least one key, so first() below does not throw for it.
    val keyIds = usableKeys.map { it.substringBefore(':') }
    // A kid the trusted set does not contain is not selectable; fall back to the
    // first trusted kid.
    val kid = blob.optString("kid").takeIf { it in keyIds } ?: keyIds.first()
    // Only the kid comes from the host here, so endpoint, appId and runtimeVersion must all be
    // pinned or the result is Rejected.
    return resolve(
      pins = pins,
      host = OtaHostConfig(endpoint = null, appId = null, runtimeVersion = null, kid = kid),
      keys = usableKeys,
    )
  }

  /**
   * Clean each value and resolve: a pinned value wins and a disagreeing host
   * value is ignored (returned as a diagnostic). Endpoint, appId and
   * runtimeVersion must be pinned; kid falls back to the host value.
   */
  fun resolve(
    pins: OtaNativePins,
    host: OtaHostConfig,
    keys: List<String>,
  ): OtaConfigResolution {
    val diagnostics = mutableListOf<String>()

    // Only the host value is cleaned here. Pinned values are compared as given.
    fun resolvePinned(name: String, pinned: String?, hostValue: String?): String? {
      val cleanHost = hostValue.clean()
      // Pinned always wins. A host value that DISAGREES is ignored — not used,
      // not an error — but it is reported as a diagnostic. An agreeing value is
      // silent.
      if (pinned != null && cleanHost != null && cleanHost != pinned) {
        diagnostics.add("$name: host=$cleanHost pinned=$pinned")
      }
      return pinned
    }

    fun need(name: String, pinned: String?, hostValue: String?): String? =
      resolvePinned(name, pinned, hostValue)

    // The first failure is returned, in this order: endpoint, appId and runtimeVersion pins, then
    // scheme, then appId characters, then kid.
    val endpoint = need("endpoint", pins.endpoint, host.endpoint)
      ?: return OtaConfigResolution.Rejected("plugins.Ota.endpoint is not pinned")
    val appId = need("appId", pins.appId, host.appId)
      ?: return OtaConfigResolution.Rejected("plugins.Ota.appId is not pinned")
    val runtimeVersion = need("runtimeVersion", pins.runtimeVersion, host.runtimeVersion)
      ?: return OtaConfigResolution.Rejected(
        "plugins.Ota.runtimeVersionAndroid/runtimeVersion is not pinned",
      )
    // The endpoint must be https and the appId a safe path component.
    if (!endpoint.startsWith("https://")) {
      // The prefix match is case-sensitive.
      return OtaConfigResolution.Rejected("pinned endpoint must be https://")
    }
    if (!OtaIds.isSafePathComponent(appId)) {
      return OtaConfigResolution.Rejected("pinned appId has unsafe characters")
    }
    // kid is only useful if it designates a trusted key.
    val keyIds = keys.map { it.substringBefore(':') }
    // A pinned kid wins. The host kid is used only when no kid is pinned.
    val kid = need("kid", pins.kid, host.kid) ?: host.kid.clean()
      ?: return OtaConfigResolution.Rejected(
        "kid is neither pinned nor supplied by the host",
      )
    // Example: with keys ["a:…", "b:…"] and pinned kid "c", the result is rejected even if the
    // host supplied "a".
    if (kid !in keyIds) {
      return OtaConfigResolution.Rejected(
        "kid $kid is not one of the trusted keys $keyIds",
      )
    }

    // pinViolations lists ignored host disagreements. They never block an Ok.
    return OtaConfigResolution.Ok(
      config = OtaPluginConfig(
        endpoint = endpoint,
        appId = appId,
        runtimeVersion = runtimeVersion,
        publicKeys = keys,
        kid = kid,
      ),
      pinViolations = diagnostics,
    )
  }

}

/** Trimmed-and-non-empty, else null. The single "this value is absent" rule. */
internal fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
