package com.pelrerel.capacitor.downloader.download;

/**
 * The outcome of classifying a failed download attempt: a permanent failure with Android's
 * download status and DownloadManager's ERROR_* reason, or a retry and how to make it.
 */
public final class DownloadFailure {
    private final String errorCode;
    private final String message;
    private final boolean retry;
    private final boolean forceHttp1;
    private final boolean http2Failure;
    private final boolean throttled;
    private final boolean retryWithoutRange;
    /** Android's download status (for example 491, 494, 495, 489, 198); 0 for a retry. */
    private final int downloadStatus;
    /** DownloadManager's ERROR_* reason (1000 to 1008); 0 for a retry. */
    private final int downloadManagerReason;
    private Throwable nativeError;
    private Integer httpStatusCode;

    private DownloadFailure(
        String errorCode,
        String message,
        boolean retry,
        boolean forceHttp1,
        boolean http2Failure,
        boolean throttled,
        boolean retryWithoutRange,
        int downloadStatus,
        int downloadManagerReason
    ) {
        this.errorCode = errorCode;
        this.message = message;
        this.retry = retry;
        this.forceHttp1 = forceHttp1;
        this.http2Failure = http2Failure;
        this.throttled = throttled;
        this.retryWithoutRange = retryWithoutRange;
        this.downloadStatus = downloadStatus;
        this.downloadManagerReason = downloadManagerReason;
    }

    /** A permanent failure. */
    public static DownloadFailure fail(String code, String message, int downloadStatus, int downloadManagerReason) {
        return new DownloadFailure(code, message, false, false, false, false, false,
            downloadStatus, downloadManagerReason);
    }

    /** A plain retry on the same protocol. */
    public static DownloadFailure retry(String code, String message) {
        return retry(code, message, false, false);
    }

    /** A retry; http2Failure counts it as an HTTP/2 failure, throttled asks for the throttled delay. */
    public static DownloadFailure retry(String code, String message, boolean http2Failure, boolean throttled) {
        return new DownloadFailure(code, message, true, false, http2Failure, throttled, false, 0, 0);
    }

    /** A retry that falls back to HTTP/1.1. */
    public static DownloadFailure retryForceHttp1(String code, String message) {
        return new DownloadFailure(code, message, true, true, true, false, false, 0, 0);
    }

    /** A retry of a resume whose Range was refused, made again without the Range header. */
    public static DownloadFailure retryFromScratch(String code, String message) {
        return new DownloadFailure(code, message, true, false, false, false, true, 0, 0);
    }

    public DownloadFailure withNativeError(Throwable error) {
        this.nativeError = error;
        return this;
    }

    public DownloadFailure withHttpStatusCode(int statusCode) {
        this.httpStatusCode = statusCode;
        return this;
    }

    public boolean shouldRetry() {
        return retry;
    }

    public boolean shouldForceHttp1() {
        return forceHttp1;
    }

    public boolean isThrottledRetry() {
        return throttled;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
