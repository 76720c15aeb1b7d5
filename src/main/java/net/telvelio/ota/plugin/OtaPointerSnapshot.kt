/*
 * Serializes the active, pending and failed bundle pointers to one JSON string and parses it back,
 * delegating each entry to OtaPointerEntry.
 */
package net.telvelio.ota.plugin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bundle pointer snapshot. [active] and [pending] are nullable; [failed] lists
 * the failed bundle entries.
 */
data class OtaPointerSnapshot(
  val active: OtaPointerEntry?,
  val pending: OtaPointerEntry?,
  val failed: List<OtaPointerEntry>,
) {
  fun toJsonString(): String = JSONObject().apply {
    // Null pointers are written as JSON null, which fromJsonString reads back as null via isNull.
    put("active", active?.toJson() ?: JSONObject.NULL)
    put("pending", pending?.toJson() ?: JSONObject.NULL)
    val arr = JSONArray()
    for (entry in failed) arr.put(entry.toJson())
    put("failed", arr)
  }.toString()

  companion object {
    val EMPTY: OtaPointerSnapshot = OtaPointerSnapshot(null, null, emptyList())

    /** Parses a serialized snapshot; returns [EMPTY] on any error. */
    fun fromJsonString(s: String): OtaPointerSnapshot = try {
      val o = JSONObject(s)
      val active = if (o.isNull("active")) null else OtaPointerEntry.fromJson(o.getJSONObject("active"))
      val pending = if (o.isNull("pending")) null else OtaPointerEntry.fromJson(o.getJSONObject("pending"))
      // A missing failed array is read as empty.
      val arr = o.optJSONArray("failed") ?: JSONArray()
      val failed = (0 until arr.length()).map { OtaPointerEntry.fromJson(arr.getJSONObject(it)) }
      OtaPointerSnapshot(active, pending, failed)
    } catch (e: Throwable) {
      // Any malformed input, including one bad failed entry, discards the whole snapshot rather
      // than keeping the parts that parsed.
      EMPTY
    }
  }
}
