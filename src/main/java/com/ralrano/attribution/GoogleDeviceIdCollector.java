package com.ralrano.attribution;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Collects Google-managed device identifiers.
 * <ol>
 *   <li>Primary:  Google Advertising ID (AAID) via AdvertisingIdClient.</li>
 *   <li>Fallback: Google App Set ID if the AAID is missing or cannot be read.</li>
 *   <li>If both unavailable, returns null fields with availability_reason="technical_unavailable".</li>
 * </ol>
 * <p>
 * This class runs all GMS calls on a background executor so the caller never
 * blocks on the main thread. The {@link #collectBlocking(long)} method is
 * provided to enforce a hard time budget (default: 1500 ms).
 * <p>
 * <b>Lifetime:</b> Caller should invoke {@link #shutdown()} to release the
 * internal executor.
 *
 * <p><b>Example usage:</b></p>
 * <pre>
 * GoogleDeviceIdCollector gmsCollector =
 *        new GoogleDeviceIdCollector(context);
 *
 * // Option A: fire-and-forget prefetch
 * Future&lt;GoogleDeviceId&gt; f = gmsCollector.collectAsync();
 *
 * // Option B: blocking with deadline
 * GoogleDeviceId id = gmsCollector.collectBlocking(1500);
 *
 * // When done
 * gmsCollector.shutdown();
 * </pre>
 */
public class GoogleDeviceIdCollector {
    private static final String TAG = "RalranoAttribution";

    /** AAID string returned when ad tracking is limited. */
    private static final String ZERO_UUID = "00000000-0000-0000-0000-000000000000";

    /** Default soft deadline for the collector in absence of an explicit timeout. */
    private static final long DEFAULT_TIMEOUT_MS = 1500L;

    // --- Public status enums / constants -----------------------------------

    public static final String ID_TYPE_ADVERTISING = "advertisingid";
    public static final String ID_TYPE_APP_SET     = "appsetid";

    public static final String REASON_AVAILABLE            = "available";
    public static final String REASON_PRIVACY_LIMITED      = "privacy_limited";
    public static final String REASON_TECHNICAL_UNAVAILABLE = "technical_unavailable";
    public static final String REASON_TIMEOUT              = "timeout";

    // -----------------------------------------------------------------------

    private final Context context;
    private final ExecutorService executor;
    private final boolean ownsExecutor;
    private final long defaultTimeoutMs;
    private boolean debugEnabled = false;

    /** Last result obtained by {@link #collectBlocking(long)}, until {@link #invalidate()}. */
    private volatile GoogleDeviceId cached;

    /**
     * Immutable holder for the collected device identifier fields.
     */
    public static final class GoogleDeviceId {
        /** The identifier value (AAID UUID or App Set ID). May be null. */
        public final String rdid;
        /** {@link #ID_TYPE_ADVERTISING} or {@link #ID_TYPE_APP_SET}, or null. */
        public final String idType;
        /** {@code 1} if the AAID is limited, {@code 0} if open, null otherwise. */
        public final Integer lat;
        /** One of {@link #REASON_AVAILABLE}/{@link #REASON_PRIVACY_LIMITED}/... */
        public final String availabilityReason;
        /** Wall-clock timestamp (ms) when this object was created. */
        public final long collectedAtMs;

        public GoogleDeviceId(String rdid, String idType, Integer lat,
                              String availabilityReason, long collectedAtMs) {
            this.rdid = rdid;
            this.idType = idType;
            this.lat = lat;
            this.availabilityReason = availabilityReason;
            this.collectedAtMs = collectedAtMs;
        }
    }

    /**
     * Creates a collector with a single-threaded executor and default 1500ms ceiling.
     *
     * @param context Application or Activity context (held via applicationContext).
     */
    public GoogleDeviceIdCollector(Context context) {
        // This constructor owns the executor it creates, so shutdown() will stop it.
        this(context, Executors.newSingleThreadExecutor(), DEFAULT_TIMEOUT_MS, true);
    }

    /**
     * Creates a collector with a caller-supplied executor and custom default timeout.
     * The caller is responsible for shutting down the executor.
     *
     * @param context          Application or Activity context.
     * @param executor         Shared executor (NOT owned/shutdown by this class).
     * @param defaultTimeoutMs Soft ceiling used by {@link #collectBlocking()}.
     */
    public GoogleDeviceIdCollector(Context context, ExecutorService executor, long defaultTimeoutMs) {
        // A caller-supplied executor is never shut down here. The caller keeps that duty.
        this(context, executor, defaultTimeoutMs, false);
    }

    private GoogleDeviceIdCollector(Context context, ExecutorService executor,
                                    long defaultTimeoutMs, boolean ownsExecutor) {
        // Keeps only the application context, so an Activity passed in is not held beyond its
        // lifetime.
        this.context = context.getApplicationContext();
        this.executor = executor;
        this.defaultTimeoutMs = defaultTimeoutMs;
        this.ownsExecutor = ownsExecutor;
    }

    /** Enable or disable verbose logical tracing. Default: false. */
    public void setDebugEnabled(boolean enabled) {
        this.debugEnabled = enabled;
    }

    /**
     * Clears the collector cache, forcing a fresh collection on the next call to
     * {@link #collectBlocking(long)}.
     */
    public void invalidate() {
        this.cached = null;
    }

    /**
     * Submits a background collection task and returns the future.
     * The result is not cached.
     *
     * @return A {@link Future} resolving to the collected {@link GoogleDeviceId}.
     */
    public Future<GoogleDeviceId> collectAsync() {
        return executor.submit(new Callable<GoogleDeviceId>() {
            @Override
            public GoogleDeviceId call() {
                return collectInternal();
            }
        });
    }

    /**
     * Blocks the caller for at most {@code timeoutMs} milliseconds waiting for the
     * result. If a result has already been collected and cached, returns it
     * immediately.
     * <p>
     * On timeout, interruption or failure, returns a synthetic {@link GoogleDeviceId} with
     * {@code rdid=null}, {@code idType=null}, {@code lat=null},
     * {@code availabilityReason=timeout} or {@code technical_unavailable}.
     *
     * @param timeoutMs Hard deadline in milliseconds.
     * @return The collected (or fallback) {@link GoogleDeviceId}. Never null.
     */
    public GoogleDeviceId collectBlocking(long timeoutMs) {
        // Read the volatile field once, so a concurrent invalidate() cannot clear it between the
        // null check and the return.
        final GoogleDeviceId cachedValue = cached;
        if (cachedValue != null) return cachedValue;

        // Each call that misses the cache submits a new task. Fallback results below are never
        // cached, so the next call tries again.
        final Future<GoogleDeviceId> future = collectAsync();
        try {
            final GoogleDeviceId result = future.get(timeoutMs, TimeUnit.MILLISECONDS);
            cached = result;
            return result;
        } catch (TimeoutException e) {
            // Interrupts the worker so a single-thread executor is not left busy with a stale
            // task. A result that arrives later is discarded.
            future.cancel(true);
            if (debugEnabled) Log.d(TAG, "Device-id collection timed out after " + timeoutMs + "ms");
            return new GoogleDeviceId(null, null, null, REASON_TIMEOUT, System.currentTimeMillis());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            future.cancel(true);
            return new GoogleDeviceId(null, null, null, REASON_TECHNICAL_UNAVAILABLE, System.currentTimeMillis());
        } catch (ExecutionException e) {
            // The internal methods catch their own exceptions, so this branch only covers failures
            // outside those handlers.
            if (debugEnabled) Log.d(TAG, "Device-id collection failed: " + e.getCause());
            return new GoogleDeviceId(null, null, null, REASON_TECHNICAL_UNAVAILABLE, System.currentTimeMillis());
        }
    }

    /** Convenience overload using the default configured timeout. */
    public GoogleDeviceId collectBlocking() {
        return collectBlocking(defaultTimeoutMs);
    }

    // --- Internal (executes on background thread) --------------------------

    private GoogleDeviceId collectInternal() {
        final long startMs = System.currentTimeMillis();
        try {
            // Primary path: AdvertisingIdClient (AAID)
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // A null Info is treated like a null ID and sends the flow to the App Set ID.
            final String aid = info != null ? info.getId() : null;
            final boolean limited = info != null && info.isLimitAdTrackingEnabled();

            if (aid == null) {
                if (debugEnabled) Log.d(TAG, "AID null, attempting App Set ID fallback");
                return tryAppSetIdFallback(REASON_TECHNICAL_UNAVAILABLE);
            }
            // Either signal counts as limited. The stored ID is always the zero UUID and lat is
            // always 1, even when only the zero value triggered this. The raw ID is never returned
            // in that case.
            if (limited || ZERO_UUID.equals(aid)) {
                if (debugEnabled) Log.d(TAG, "AID privacy_limited (lat=" + (limited ? 1 : 0) + ")");
                return new GoogleDeviceId(ZERO_UUID, ID_TYPE_ADVERTISING, 1,
                        REASON_PRIVACY_LIMITED, System.currentTimeMillis());
            }
            if (debugEnabled) Log.d(TAG, "AID available");
            return new GoogleDeviceId(aid, ID_TYPE_ADVERTISING, 0,
                    REASON_AVAILABLE, System.currentTimeMillis());
        } catch (GooglePlayServicesNotAvailableException e) {
            if (debugEnabled) Log.d(TAG, "AID: GMS not available, falling back to App Set ID");
            return tryAppSetIdFallback(REASON_TECHNICAL_UNAVAILABLE);
        } catch (GooglePlayServicesRepairableException e) {
            if (debugEnabled) Log.d(TAG, "AID: GMS repairable, falling back to App Set ID");
            return tryAppSetIdFallback(REASON_TECHNICAL_UNAVAILABLE);
        } catch (IOException e) {
            if (debugEnabled) Log.d(TAG, "AID: IO error, falling back to App Set ID");
            return tryAppSetIdFallback(REASON_TECHNICAL_UNAVAILABLE);
        } catch (Exception e) {
            if (debugEnabled) Log.d(TAG, "AID: unexpected error class=" + e.getClass().getSimpleName());
            return tryAppSetIdFallback(REASON_TECHNICAL_UNAVAILABLE);
        } finally {
            // Timing is logged on every exit path, including the fallback branches.
            if (debugEnabled) {
                final long durationMs = System.currentTimeMillis() - startMs;
                Log.d(TAG, "Device-id collection took " + durationMs + "ms");
            }
        }
    }

    /**
     * Attempts to obtain a Google App Set ID. Blocks on the GMS task, so it must
     * not run on the main thread; {@link #collectBlocking(long)} ensures this by
     * using the executor.
     *
     * @param fallbackReasonOnFailure reason code to attach when no ID is available.
     * @return A {@link GoogleDeviceId} (possibly with all-null fields).
     */
    private GoogleDeviceId tryAppSetIdFallback(String fallbackReasonOnFailure) {
        try {
            final AppSetIdClient client = AppSet.getClient(context);
            final Task<AppSetIdInfo> task = client.getAppSetIdInfo();
            // Tasks.await blocks with no deadline of its own. The only bound is the caller's
            // timeout in collectBlocking, and it must not run on the main thread.
            final AppSetIdInfo appSetInfo = Tasks.await(task);
            final String appSetId = appSetInfo != null ? appSetInfo.getId() : null;
            // An empty string is handled like null, so an empty ID is never reported as available.
            if (appSetId == null || appSetId.isEmpty()) {
                if (debugEnabled) Log.d(TAG, "App Set ID empty, returning " + fallbackReasonOnFailure);
                return new GoogleDeviceId(null, null, null,
                        fallbackReasonOnFailure, System.currentTimeMillis());
            }
            if (debugEnabled) Log.d(TAG, "App Set ID available");
            // The App Set ID carries no ad-tracking flag, so lat is reported as 0 and the reason
            // as available.
            return new GoogleDeviceId(appSetId, ID_TYPE_APP_SET, 0,
                    REASON_AVAILABLE, System.currentTimeMillis());
        } catch (ExecutionException e) {
            if (debugEnabled) Log.d(TAG, "App Set ID exec failure: " + e.getCause());
            return new GoogleDeviceId(null, null, null,
                    fallbackReasonOnFailure, System.currentTimeMillis());
        } catch (InterruptedException e) {
            // Keeps the interrupt visible, for example when collectBlocking cancels with
            // cancel(true).
            Thread.currentThread().interrupt();
            return new GoogleDeviceId(null, null, null,
                    fallbackReasonOnFailure, System.currentTimeMillis());
        } catch (Exception e) {
            if (debugEnabled) Log.d(TAG, "App Set ID unexpected error class=" + e.getClass().getSimpleName());
            return new GoogleDeviceId(null, null, null,
                    fallbackReasonOnFailure, System.currentTimeMillis());
        }
    }

    /**
     * Releases the internal executor if it was constructed by this class.
     * Safe to call multiple times. No-op for caller-supplied executors.
     */
    public void shutdown() {
        // shutdownNow also interrupts a collection in progress. The isShutdown check makes
        // repeated calls harmless.
        if (ownsExecutor && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }
}
