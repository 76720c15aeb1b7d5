/*
 * Unit tests of RetryPolicy's defaults. They cover which attempt numbers may retry, the delay for
 * each attempt taken from its table with jitter, the HTTP/1.1 fallback, the throttled floor and
 * the cap, and when to wait for the network. A last test checks that the recoverable HTTP statuses
 * agree with TransportFailureClassifier. getDelayForAttempt accepts a null failure and jitters it
 * as an empty code.
 */
package com.pelrerel.capacitor.downloader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryPolicyTest {

    private final RetryPolicy policy = new RetryPolicy();

    @Test
    public void retriesAttemptsOneToMaxRetries() {
        // Attempt 0 never retries. By default attempts 1 to 3 retry and attempt 4 does not, and
        // maxRetries(5) moves that bound to 5.
        assertFalse(policy.shouldRetryAttempt(0));
        assertTrue(policy.shouldRetryAttempt(1));
        assertTrue(policy.shouldRetryAttempt(3));
        assertFalse(policy.shouldRetryAttempt(4));
        assertTrue(RetryPolicy.builder().maxRetries(5).build().shouldRetryAttempt(5));
    }

    @Test
    public void delaysFollowTheTableWithDeterministicJitter() {
        // Jitter for an empty code: -1%, +9%, -2%, +8% for attempts 1 to 4.
        assertEquals(990L, policy.getDelayForAttempt(1, null));
        // 2000 ms plus 9% is 2180.
        assertEquals(2180L, policy.getDelayForAttempt(2, null));
        // 5000 ms less 2% is 4900, so the third table step is 5000 ms.
        assertEquals(4900L, policy.getDelayForAttempt(3, null));
        // Past the table: maxDelayMs, jittered.
        assertEquals(10800L, policy.getDelayForAttempt(4, null));
        // The jitter depends only on the inputs, so a repeated call returns the same delay.
        assertEquals(policy.getDelayForAttempt(2, null), policy.getDelayForAttempt(2, null));
    }

    @Test
    public void http1FallbackThrottledFloorAndCap() {
        // retryForceHttp1 marks the failure as forcing HTTP/1.1, and that flag is what selects the
        // shorter wait.
        DownloadFailure fallback = DownloadFailure.retryForceHttp1("HTTP2_PROTOCOL_ERROR", "reset");
        // The HTTP/1.1 fallback waits 500 ms instead of the table's 1000 ms (+4% jitter).
        assertEquals(520L, policy.getDelayForAttempt(1, fallback));
        // Throttled: attempt 1's 1000 ms is raised to 2000 ms, then jittered (+4% for HTTP_429).
        assertEquals(2080L, policy.getDelayForAttempt(1, DownloadFailure.retry("HTTP_429", "HTTP 429", false, true)));
        // A table entry above the cap is cut to maxDelayMs before jitter (+9% for TIMEOUT).
        RetryPolicy capped = RetryPolicy.builder().retryDelaysMs(60000L).maxDelayMs(10000L).build();
        // 10000 ms plus 9% gives 10900, so a jittered delay can go past maxDelayMs.
        assertEquals(10900L, capped.getDelayForAttempt(1, DownloadFailure.retry("TIMEOUT", "t")));
    }

    @Test
    public void waitsForNetworkOnlyWhenOfflineAndRetryable() {
        // The second argument tells whether the network is up. Only a retryable failure with no
        // network waits; neither a permanent failure nor null does.
        DownloadFailure retryable = DownloadFailure.retry("TIMEOUT", "t");
        assertTrue(RetryPolicy.shouldWaitForNetwork(retryable, false));
        assertFalse(RetryPolicy.shouldWaitForNetwork(retryable, true));
        assertFalse(RetryPolicy.shouldWaitForNetwork(DownloadFailure.fail("HTTP_404", "x", 494, 1002), false));
        assertFalse(RetryPolicy.shouldWaitForNetwork(null, false));
    }

    @Test
    public void recoverableStatusesMatchTheClassifier() {
        TransportFailureClassifier classifier = new TransportFailureClassifier();
        // Statuses at the class edges, 499/500 and 599/600, must get the same answer from both
        // objects, with both classifier flags false.
        for (int status : new int[] {400, 404, 408, 416, 429, 499, 500, 503, 599, 600}) {
            assertEquals("status " + status,
                classifier.classifyHttpStatus(status, false, false).shouldRetry(),
                policy.isRecoverableHttpStatus(status));
        }
    }
}
