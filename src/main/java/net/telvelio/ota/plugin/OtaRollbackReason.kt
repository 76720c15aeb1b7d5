package net.telvelio.ota.plugin

/**
 * Closed set of rollback reasons; [wire] is the serialized string value.
 */
enum class OtaRollbackReason(val wire: String) {
    /**
     * The wire strings are the serialized form; changing them alters stored values.
     */
    WatchdogTimeout("watchdog_timeout"),

    NativeCrash("native_crash"),

    LaunchInvariant("launch_invariant"),
}
