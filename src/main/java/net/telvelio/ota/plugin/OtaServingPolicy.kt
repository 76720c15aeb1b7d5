package net.telvelio.ota.plugin

/**
 * Decides what a recovered (or cold-launched) shell may *serve*: a
 * `candidate` is only servable when the shell is configured. Otherwise it
 * falls back to the active bundle and then to the built-in bundle. A failure
 * to resolve the bundle from the store also falls back to the built-in bundle.
 */
object OtaServingPolicy {

    /**
     * @param isConfigured `true` when the shell is configured to serve the
     *   candidate bundle.
     */
    fun servableTarget(
        storage: OtaPointerStorage,
        isConfigured: Boolean,
    ): OtaBundleToServe {
        val target = try {
            storage.resolveBundleToServe()
        } catch (e: Throwable) {
            // Any Throwable from the store, Errors included, goes straight to the built-in bundle
            // without trying the active one.
            return OtaBundleToServe.BuiltIn
        }
        if (target is OtaBundleToServe.Candidate && !isConfigured) {
            // Not configured: never serve this candidate; use the active bundle
            // or the built-in one instead.
            return when (val active = storage.resolveActiveBundleDir()) {
                is OtaResolveActiveResult.Active ->
                    OtaBundleToServe.Active(active.directory, active.bundleId)
                OtaResolveActiveResult.BuiltIn -> OtaBundleToServe.BuiltIn
            }
        }
        // Active and built-in targets pass through unchanged, whatever isConfigured says.
        return target
    }
}
