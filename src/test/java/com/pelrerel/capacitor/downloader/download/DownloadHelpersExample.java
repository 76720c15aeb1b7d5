/*
 * Prints, rather than asserts, how the download helpers combine. Each sample failure goes through
 * TransportFailureClassifier and, when it is a retry, through RetryPolicy for its delay.
 * TimeoutPausedDownloads is then fed ids over a SharedPreferences store that has been given an
 * unreadable token.
 */
package com.pelrerel.capacitor.downloader.download;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import javax.net.ssl.SSLHandshakeException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example use of the download helpers, as a downloader would join them. Run it with
 * {@code mvn -q test -Dtest=DownloadHelpersExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadHelpersExample {

    @Test
    public void run() {
        TransportFailureClassifier classifier = new TransportFailureClassifier();
        RetryPolicy policy = new RetryPolicy();
        Throwable[] failures = {
            new IOException("wrapped", new SocketTimeoutException("read timed out")),
            new UnknownHostException("cdn.invalid"),
            new SSLHandshakeException("PKIX path building failed"),
            new IOException("No space left on device"),
        };
        // attempt grows across unrelated failures, so each retry gets a later step of the delay
        // table.
        int attempt = 1;
        for (Throwable t : failures) {
            // The last argument is the count of earlier HTTP/2 failures. At 0, a stream reset
            // would retry on HTTP/2 instead of falling back.
            DownloadFailure f = classifier.classifyThrowable(t, false, false, 0);
            System.out.println(t + " -> " + f.getErrorCode() + " retry=" + f.shouldRetry()
                + " delayMs=" + (f.shouldRetry() ? policy.getDelayForAttempt(attempt, f) : 0));
            attempt++;
        }
        for (int status : new int[] {416, 429, 503, 404}) {
            // With the second argument true, 416 becomes a retry of the resume without its Range.
            // 429 is a throttled retry whose first delay is floored at 2000 ms before jitter, and
            // 404 is permanent.
            DownloadFailure f = classifier.classifyHttpStatus(status, true, false);
            System.out.println("HTTP " + status + " -> " + f.getErrorCode() + " retry=" + f.shouldRetry()
                + " throttled=" + f.isThrottledRetry() + " delayMs=" + policy.getDelayForAttempt(1, f));
        }

        StringStore store = new SharedPreferencesStringStore(RuntimeEnvironment.getApplication(), "paused");
        TimeoutPausedDownloads paused =
            new TimeoutPausedDownloads(store, message -> System.out.println("warning: " + message));
        paused.addAll(new LinkedHashSet<>(Arrays.asList(41L, 42L)));
        // Appends a token that is not a number to the stored "41,42".
        store.write(store.read() + ",not-an-id");
        // This add skips the bad token with one warning, keeps 42 only once and saves "41,42,43".
        paused.addAll(new LinkedHashSet<>(Arrays.asList(42L, 43L)));
        System.out.println("stored: " + store.read());
        // drain is evaluated before the second read, so the text after "then stored:" shows the
        // emptied store.
        System.out.println("drained: " + paused.drain() + ", then stored: " + store.read());
    }
}
