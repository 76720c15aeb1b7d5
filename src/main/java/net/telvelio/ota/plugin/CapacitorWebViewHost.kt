package net.telvelio.ota.plugin

import android.util.Log
import com.getcapacitor.Bridge

/**
 * Plugin-facing wrapper around Capacitor's [Bridge] WebView APIs.
 *
 * Each call reports failure (including a bridge that is not ready yet) by logging
 * and returning `false` instead of throwing.
 */
internal class CapacitorWebViewHost(private val bridge: () -> Bridge?) : OtaWebViewHost {
  /**
   * The bridge is resolved inside runCatching, so a bridge that is not ready yet produces a logged
   * false instead of an exception.
   */
  override fun serveDirectory(absolutePath: String): Boolean = runCatching {
    val current = bridge() ?: error("bridge not ready")
    current.setServerBasePath(absolutePath)
    true
  }.onFailure { Log.w(TAG, "[ota] serveDirectory failed: ${it.message}") }.getOrDefault(false)

  // Switches the WebView back to the bundled "public" assets.
  override fun serveBuiltIn(): Boolean = runCatching {
    // Like serveDirectory, a missing bridge yields false here rather than throwing.
    val current = bridge() ?: error("bridge not ready")
    current.setServerAssetPath("public")
    true
  }.onFailure { Log.w(TAG, "[ota] serveBuiltIn failed: ${it.message}") }.getOrDefault(false)

  private companion object {
    const val TAG = "OtaPlugin"
  }
}
