/*
 * Lists every telemetry event kind, each tied to the snake_case string that OtaTelemetryEvent
 * writes as eventType.
 */
package net.telvelio.ota.plugin

/**
 * Renaming a constant leaves the JSON unchanged, but editing a wire string changes what gets sent.
 */
enum class OtaTelemetryEventType(val wire: String) {
    DownloadStarted("download_started"),
    DownloadComplete("download_complete"),
    DownloadFailed("download_failed"),
    VerifyFailed("verify_failed"),
    UnzipFailed("unzip_failed"),
    ApplyFailed("apply_failed"),
    InstallSuccess("install_success"),
    InstallFailed("install_failed"),
    UpdateAvailable("update_available"),
    SwapStarted("swap_started"),
    SwapCompleted("swap_completed"),
    WatchdogTimeout("watchdog_timeout"),
    WebViewError("webview_error"),
    UnhandledRejection("unhandled_rejection"),
    Ready("ready"),
    Rollback("rollback"),
}
