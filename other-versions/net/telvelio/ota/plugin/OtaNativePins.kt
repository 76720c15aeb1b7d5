package net.telvelio.ota.plugin

/** The four pinned `plugins.Ota` values. Null = not pinned. */
data class OtaNativePins(
  val endpoint: String?,
  val appId: String?,
  val runtimeVersion: String?,
  val kid: String?,
) {
  /**
   * of() turns blank strings into null, meaning not pinned. The constructor stores values as
   * given.
   */
  companion object {
    /** Trims values to non-empty-or-null at the edge. */
    fun of(endpoint: String?, appId: String?, runtimeVersion: String?, kid: String?): OtaNativePins =
      OtaNativePins(endpoint.clean(), appId.clean(), runtimeVersion.clean(), kid.clean())
  }
}
