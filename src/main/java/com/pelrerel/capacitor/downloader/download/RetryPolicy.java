/*
 * Computes how many recovery reconnects a download gets and how long to wait before each one. A
 * delay comes from a per-attempt table, or from a short fixed delay when the failure forces
 * HTTP/1. It is then raised to a floor for throttled failures, capped, and shifted by up to ±10%
 * of jitter derived from the attempt number and the failure's error code. Instances are immutable:
 * the constructor copies the delay array, and the Builder only collects values to pass to it. The
 * same attempt and error code always give the same delay.
 */
package com.pelrerel.capacitor.downloader.download;

import java.util.Arrays;

// Attempt numbering: the first try is attempt 0 and the Nth recovery reconnect
// is attempt N. shouldRetryAttempt(retryAttempt) accepts 1..maxRetries, and
// getDelayForAttempt(1) is the first recovery reconnect's delay.
public class RetryPolicy {
    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final long[] DEFAULT_RETRY_DELAYS_MS = new long[] { 1000L, 2000L, 5000L };
    private static final long DEFAULT_MAX_DELAY_MS = 10000L;
    private static final long DEFAULT_HTTP1_FALLBACK_DELAY_MS = 500L;
    private static final long DEFAULT_THROTTLED_DELAY_MS = 2000L;
    private static final long DEFAULT_NETWORK_RESTORE_DELAY_MS = 250L;

    /**
     * Not validated: zero or a negative value makes shouldRetryAttempt reject every attempt.
     */
    private final int maxRetries;
    private final long[] retryDelaysMs;
    private final long maxDelayMs;
    private final long http1FallbackDelayMs;
    private final long throttledDelayMs;
    private final long networkRestoreDelayMs;

    public RetryPolicy() {
        this(
            DEFAULT_MAX_RETRIES,
            DEFAULT_RETRY_DELAYS_MS,
            DEFAULT_MAX_DELAY_MS,
            DEFAULT_HTTP1_FALLBACK_DELAY_MS,
            DEFAULT_THROTTLED_DELAY_MS,
            DEFAULT_NETWORK_RESTORE_DELAY_MS
        );
    }

    public RetryPolicy(
        int maxRetries,
        long[] retryDelaysMs,
        long maxDelayMs,
        long http1FallbackDelayMs,
        long throttledDelayMs,
        long networkRestoreDelayMs
    ) {
        this.maxRetries = maxRetries;
        // A null or empty table falls back to the defaults, and the array is copied either way, so
        // later changes to the caller's array don't reach the policy.
        this.retryDelaysMs = retryDelaysMs != null && retryDelaysMs.length > 0
            ? Arrays.copyOf(retryDelaysMs, retryDelaysMs.length)
            : Arrays.copyOf(DEFAULT_RETRY_DELAYS_MS, DEFAULT_RETRY_DELAYS_MS.length);
        this.maxDelayMs = maxDelayMs;
        this.http1FallbackDelayMs = http1FallbackDelayMs;
        this.throttledDelayMs = throttledDelayMs;
        this.networkRestoreDelayMs = networkRestoreDelayMs;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public boolean shouldRetryAttempt(int retryAttempt) {
        return retryAttempt > 0 && retryAttempt <= maxRetries;
    }

    /**
     * Example with defaults: attempt 1 reads index 0 (1000 ms), attempt 3 reads 5000 ms, and
     * attempt 4 runs past the table and takes maxDelayMs (10000 ms). Attempt 0 or below is clamped
     * to index 0. A failure that forces HTTP/1 uses 500 ms instead of the table, and a throttled
     * one is then raised to at least 2000 ms.
     */
    public long getDelayForAttempt(int retryAttempt, DownloadFailure failure) {
        long delay;
        if (failure != null && failure.shouldForceHttp1()) {
            delay = http1FallbackDelayMs;
        } else {
            int index = Math.max(0, retryAttempt - 1);
            delay = index < retryDelaysMs.length ? retryDelaysMs[index] : maxDelayMs;
        }

        if (failure != null && failure.isThrottledRetry()) {
            delay = Math.max(delay, throttledDelayMs);
        }

        // The cap is applied before the jitter, so a capped 10000 ms delay can still come out
        // anywhere from 9000 to 11000 ms.
        delay = Math.min(delay, maxDelayMs);
        return applyDeterministicJitter(delay, retryAttempt, failure != null ? failure.getErrorCode() : "");
    }

    public long getNetworkRestoreDelay() {
        return networkRestoreDelayMs;
    }

    /**
     * Whether a failure should wait for the network to come back instead of
     * being finalized: only while offline, and only for failures the policy
     * would retry.
     */
    public static boolean shouldWaitForNetwork(DownloadFailure failure, boolean networkAvailable) {
        return !networkAvailable && failure != null && failure.shouldRetry();
    }

    private long applyDeterministicJitter(long delayMs, int retryAttempt, String errorCode) {
        int code = errorCode != null ? errorCode.hashCode() : 0;
        // Java's % keeps the sign, so the remainder lies in -20..20. Math.abs maps it to 0..20,
        // and subtracting 10 gives a percentage in -10..+10. Int overflow in the sum only wraps,
        // so the result stays deterministic.
        int offsetPercent = Math.abs(((527 + retryAttempt) * 31 + code) % 21) - 10;
        // Integer division truncates toward zero: 2000 ms at +5% adds 100 ms, while 15 ms at -10%
        // loses only 1 ms.
        long jitter = (delayMs * offsetPercent) / 100L;
        // The clamp keeps a negative configured delay from producing a negative wait.
        return Math.max(0L, delayMs + jitter);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Starts from the same defaults as the no-argument constructor, so unset fields behave the
         * same either way.
         */
        private int maxRetries = DEFAULT_MAX_RETRIES;
        private long[] retryDelaysMs = Arrays.copyOf(DEFAULT_RETRY_DELAYS_MS, DEFAULT_RETRY_DELAYS_MS.length);
        private long maxDelayMs = DEFAULT_MAX_DELAY_MS;
        private long http1FallbackDelayMs = DEFAULT_HTTP1_FALLBACK_DELAY_MS;
        private long throttledDelayMs = DEFAULT_THROTTLED_DELAY_MS;
        private long networkRestoreDelayMs = DEFAULT_NETWORK_RESTORE_DELAY_MS;

        public Builder maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder retryDelaysMs(long... retryDelaysMs) {
            // The constructor copies this array again, so a built policy never shares it with the
            // builder.
            this.retryDelaysMs = retryDelaysMs != null && retryDelaysMs.length > 0
                ? Arrays.copyOf(retryDelaysMs, retryDelaysMs.length)
                : Arrays.copyOf(DEFAULT_RETRY_DELAYS_MS, DEFAULT_RETRY_DELAYS_MS.length);
            return this;
        }

        public Builder maxDelayMs(long maxDelayMs) {
            this.maxDelayMs = maxDelayMs;
            return this;
        }

        public Builder http1FallbackDelayMs(long http1FallbackDelayMs) {
            this.http1FallbackDelayMs = http1FallbackDelayMs;
            return this;
        }

        public Builder throttledDelayMs(long throttledDelayMs) {
            this.throttledDelayMs = throttledDelayMs;
            return this;
        }

        public Builder networkRestoreDelayMs(long networkRestoreDelayMs) {
            this.networkRestoreDelayMs = networkRestoreDelayMs;
            return this;
        }

        public RetryPolicy build() {
            return new RetryPolicy(
                maxRetries,
                retryDelaysMs,
                maxDelayMs,
                http1FallbackDelayMs,
                throttledDelayMs,
                networkRestoreDelayMs
            );
        }
    }

    @Override
    public String toString() {
        return "RetryPolicy{"
            + "maxRetries=" + maxRetries
            + ", retryDelaysMs=" + Arrays.toString(retryDelaysMs)
            + ", maxDelayMs=" + maxDelayMs
            + ", http1FallbackDelayMs=" + http1FallbackDelayMs
            + ", throttledDelayMs=" + throttledDelayMs
            + ", networkRestoreDelayMs=" + networkRestoreDelayMs
            + '}';
    }

    // =========================================================================
    // HTTP Status Code Helpers
    // =========================================================================

    public boolean isRecoverableHttpStatus(int httpStatusCode) {
        // Covers the same statuses that classifyHttpStatus turns into plain retries; the
        // 416-on-resume case is not included here.
        return (httpStatusCode >= 500 && httpStatusCode < 600)
            || httpStatusCode == 408 || httpStatusCode == 429;
    }
}
