package net.telvelio.ota.plugin

/**
 * The side effects the shell needs to push a chosen bundle into the WebView.
 * Keeping these behind an interface lets the serving decision run on the JVM
 * in tests with a recording fake.
 *
 * Implementations return `true` on success and `false` when the WebView could
 * not be switched.
 */
interface OtaWebViewHost {
    /** Serves the already-installed bundle found in [absolutePath]. */
    fun serveDirectory(absolutePath: String): Boolean

    /** Serves the built-in (shipped) bundle, the always-available fallback. */
    fun serveBuiltIn(): Boolean
}
