/*
 * Sends one queued event as a JSON POST to the base URL plus the event's endpoint path, and turns
 * the HTTP outcome into a SendResult that says whether and when to try again. configure must run
 * first; until it sets a non-empty base URL, send returns a retryable result without touching the
 * network. send only reads the event's retry count to choose the delay and the retry flag and
 * never changes the event, so advancing that count is left to the caller.
 */
package com.ralrano.attribution;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

/**
 * HTTP sender for attribution events.
 * POSTs to the configured backend with retry support.
 */
public class HttpSender {

    private static final String TAG = "RalranoAttribution";

    private String baseUrl;
    private int timeoutMs = 15000;
    private int maxRetries = 5;
    private boolean debugEnabled = false;

    // Retry schedule (ms): 1s, 5s, 30s, 2min, 10min
    private static final long[] BACKOFF_MS = { 1000, 5000, 30000, 120000, 600000 };

    /**
     * Only one trailing slash is cut, so a base ending in two slashes keeps one; the endpoint is
     * then concatenated with no separator added.
     */
    public void configure(String baseUrl, int timeoutMs, int maxRetries, boolean debug) {
        // Normalize: remove trailing slash
        this.baseUrl = baseUrl != null && baseUrl.endsWith("/")
                ? baseUrl.substring(0, baseUrl.length() - 1)
                : baseUrl;
        this.timeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.debugEnabled = debug;
    }

    public boolean isConfigured() {
        return baseUrl != null && !baseUrl.isEmpty();
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Result of a send attempt.
     */
    public static class SendResult {
        /**
         * statusCode is 0 when no response was read, because the sender was unconfigured or an
         * IOException was thrown; error is null only for 202 and 409.
         */
        public final int statusCode;
        public final boolean shouldRetry;
        public final long retryAfterMs;
        public final String error;

        public SendResult(int statusCode, boolean shouldRetry, long retryAfterMs, String error) {
            this.statusCode = statusCode;
            this.shouldRetry = shouldRetry;
            this.retryAfterMs = retryAfterMs;
            this.error = error;
        }
    }

    /**
     * Send a queued event to the backend.
     */
    public SendResult send(QueuedEvent event) {
        if (!isConfigured()) {
            return new SendResult(0, true, BACKOFF_MS[0], "SDK not configured");
        }

        String urlStr = baseUrl + event.getEndpoint();
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // The idempotency key is the event id, so every retry of the same event carries the
            // same key and a repeat answered with 409 is handled below as delivered; X-Request-Id
            // is new on each attempt.
            conn.setRequestProperty("Idempotency-Key", event.getId());
            conn.setRequestProperty("X-Request-Id", UUID.randomUUID().toString());
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setDoOutput(true);

            byte[] bodyBytes = event.getPayload().toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming takes the UTF-8 byte count, which differs from the string
            // length when the body has multi-byte characters.
            conn.setFixedLengthStreamingMode(bodyBytes.length);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(bodyBytes);
            }

            int code = conn.getResponseCode();

            if (debugEnabled) {
                Log.d(TAG, "HTTP " + code + " for " + event.getEndpoint());
            }

            // 202 Accepted = success
            if (code == 202) {
                return new SendResult(code, false, 0, null);
            }

            // 400 = bad request - don't retry
            if (code == 400) {
                String body = readErrorStream(conn);
                if (debugEnabled) {
                    Log.w(TAG, "400 Bad Request: " + body);
                }
                return new SendResult(code, false, 0, "Bad request: " + body);
            }

            // 409 Conflict = idempotency duplicate - don't retry, treat as success
            if (code == 409) {
                return new SendResult(code, false, 0, null);
            }

            // 429 Rate limited
            if (code == 429) {
                // Retry-After is read as whole seconds, so "30" gives 30000 ms; a missing or
                // non-numeric value, such as a date, keeps the 60000 ms default. A 429 is flagged
                // for retry whatever the retry count is.
                String retryAfter = conn.getHeaderField("Retry-After");
                long delay = 60000;
                if (retryAfter != null) {
                    try {
                        delay = Long.parseLong(retryAfter) * 1000;
                    } catch (NumberFormatException ignored) {}
                }
                return new SendResult(code, true, delay, "Rate limited");
            }

            // 5xx = server error - retry
            if (code >= 500) {
                // The delay is BACKOFF_MS indexed by the current retry count and capped at the
                // last entry: 2 retries give 30000 ms, 9 give 600000 ms. Retry is allowed only
                // while retries is below maxRetries.
                long delay = getBackoffMs(event.getRetries());
                return new SendResult(code, event.getRetries() < maxRetries, delay,
                        "Server error " + code);
            }

            // Other status codes - don't retry
            return new SendResult(code, false, 0, "Unexpected status " + code);

        } catch (IOException e) {
            if (debugEnabled) {
                Log.e(TAG, "Network error sending to " + urlStr, e);
            }
            // Connect, write and read failures use the same backoff and retry limit as 5xx
            // responses.
            long delay = getBackoffMs(event.getRetries());
            return new SendResult(0, event.getRetries() < maxRetries, delay,
                    "Network error: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private long getBackoffMs(int retries) {
        int index = Math.min(retries, BACKOFF_MS.length - 1);
        return BACKOFF_MS[index];
    }

    /**
     * The \A delimiter matches only at the start of input, so the scanner returns the whole error
     * body as one token; a null stream, an empty body or any read failure yields an empty string.
     */
    private String readErrorStream(HttpURLConnection conn) {
        try {
            if (conn.getErrorStream() != null) {
                Scanner s = new Scanner(conn.getErrorStream(), StandardCharsets.UTF_8.name())
                        .useDelimiter("\\A");
                return s.hasNext() ? s.next() : "";
            }
        } catch (Exception ignored) {}
        return "";
    }
}
