/*
 * Tests how TransportFailureClassifier turns a thrown error or an HTTP status into a
 * DownloadFailure: its error code, whether it retries, and whether the retry falls back to
 * HTTP/1.1. The throwable cases cover out of space, which wins over any other cause, then HTTP/2
 * resets and connection shutdown, typed causes anywhere in the cause chain, SSL and socket
 * messages, the top-level message, and an unknown code. The count of earlier HTTP/2 failures
 * decides when a retry switches to HTTP/1.1.
 */
package com.pelrerel.capacitor.downloader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.system.ErrnoException;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.StreamResetException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportFailureClassifierTest {

    private final TransportFailureClassifier classifier = new TransportFailureClassifier();

    /**
     * Keeps both flags false and varies only the count of earlier HTTP/2 failures.
     */
    private DownloadFailure onHttp2(Throwable t, int priorHttp2Failures) {
        return classifier.classifyThrowable(t, false, false, priorHttp2Failures);
    }

    /**
     * Each assertion message names the code, so a failure shows which case broke.
     */
    private static void assertFailure(DownloadFailure f, String code, boolean retry, boolean forceHttp1) {
        assertEquals(code, f.getErrorCode());
        assertEquals("retry of " + code, retry, f.shouldRetry());
        assertEquals("HTTP/1.1 fallback of " + code, forceHttp1, f.shouldForceHttp1());
    }

    @Test
    public void outOfSpaceWinsOverEveryTransportCause() {
        // Errno 28 (ENOSPC) under a plain IOException counts as out of space.
        IOException errno = new IOException("write failed", new ErrnoException("write", 28));
        assertFailure(onHttp2(errno, 0), "INSUFFICIENT_STORAGE", false, false);
        // The quota message wins even though its cause alone would classify as TIMEOUT.
        IOException quota = new IOException("Disk quota exceeded", new SocketTimeoutException("t"));
        assertFailure(onHttp2(quota, 0), "INSUFFICIENT_STORAGE", false, false);
        // Another errno is not out of space.
        assertFalse(TransportFailureClassifier.isOutOfSpace(new ErrnoException("read", 5)));
    }

    @Test
    public void http2StreamResetsRetryThenFallBackToHttp1() {
        IOException refused = new IOException("wrapped", new StreamResetException(ErrorCode.REFUSED_STREAM));
        // REFUSED_STREAM first retries on HTTP/2. After one earlier HTTP/2 failure it falls back
        // to HTTP/1.1.
        assertFailure(onHttp2(refused, 0), "HTTP2_REFUSED_STREAM", true, false);
        assertFailure(onHttp2(refused, 1), "HTTP2_REFUSED_STREAM", true, true);

        StreamResetException protocol = new StreamResetException(ErrorCode.PROTOCOL_ERROR);
        // PROTOCOL_ERROR falls back at once. With the second argument true, the same reset does
        // not retry at all.
        assertFailure(onHttp2(protocol, 0), "HTTP2_PROTOCOL_ERROR", true, true);
        assertFailure(classifier.classifyThrowable(protocol, true, false, 0), "HTTP2_PROTOCOL_ERROR", false, false);
        StreamResetException frameSize = new StreamResetException(ErrorCode.FRAME_SIZE_ERROR);
        // FRAME_SIZE_ERROR behaves like PROTOCOL_ERROR.
        assertFailure(onHttp2(frameSize, 0), "HTTP2_FRAME_SIZE_ERROR", true, true);

        // A CANCEL reset is reported as a remote cancel and retried without leaving HTTP/2.
        assertFailure(onHttp2(new StreamResetException(ErrorCode.CANCEL), 0), "HTTP2_CANCEL_REMOTE", true, false);
    }

    @Test
    public void connectionShutdownRetriesOnHttp2OnceThenForcesHttp1() {
        assertFailure(onHttp2(new ConnectionShutdownException(), 0), "CONNECTION_SHUTDOWN", true, false);
        // With two earlier HTTP/2 failures, the shutdown forces HTTP/1.1.
        assertFailure(onHttp2(new ConnectionShutdownException(), 2), "CONNECTION_SHUTDOWN", true, true);
    }

    @Test
    public void typedCausesAreFoundInTheChain() {
        // The timeout is found as the cause of a plain IOException.
        assertFailure(onHttp2(new IOException("x", new SocketTimeoutException("read")), 0), "TIMEOUT", true, false);
        assertFailure(onHttp2(new UnknownHostException("cdn"), 0), "DNS_LOOKUP_FAILED", true, false);
        assertFailure(onHttp2(new EOFException("eof"), 0), "UNEXPECTED_END_OF_STREAM", true, false);
    }

    @Test
    public void sslValidationFailsButAnSslResetRetries() {
        // The PKIX validation failure is permanent even though its message also mentions a reset.
        SSLHandshakeException pkix = new SSLHandshakeException("PKIX path building failed: connection reset");
        assertFailure(onHttp2(pkix, 0), "SSL_VALIDATION_FAILED", false, false);
        // A plain SSLException with a reset message retries, while any other SSL message is a
        // permanent SSL_ERROR.
        assertFailure(onHttp2(new SSLException("Connection reset by peer"), 0), "SSL_HANDSHAKE_RESET", true, false);
        assertFailure(onHttp2(new SSLException("bad record mac"), 0), "SSL_ERROR", false, false);
    }

    @Test
    public void socketMessagesThenTopLevelMessagesThenUnknown() {
        // Socket exceptions are mapped by their message to a broken pipe or a refused connection,
        // and both are retried.
        assertFailure(onHttp2(new SocketException("Broken pipe"), 0), "BROKEN_PIPE", true, false);
        assertFailure(onHttp2(new SocketException("Connection refused"), 0), "CONNECTION_REFUSED", true, false);
        // Plain IOExceptions are matched on their own message text.
        assertFailure(onHttp2(new IOException("read timed out"), 0), "TIMEOUT", true, false);
        assertFailure(onHttp2(new IOException("unexpected end of stream on x"), 0), "UNEXPECTED_END_OF_STREAM", true, false);
        // Only the top-level message is read by the fallback.
        IOException wrapped = new IOException("outer", new IOException("connection reset"));
        // The reset message one level down is not read, so this stays an unknown, permanent I/O
        // error.
        assertFailure(onHttp2(wrapped, 0), "UNKNOWN_IO_ERROR", false, false);
        // A null throwable classifies as UNKNOWN_ERROR without throwing.
        assertFailure(onHttp2(null, 0), "UNKNOWN_ERROR", false, false);
    }

    @Test
    public void httpStatuses() {
        DownloadFailure firstRangeRefusal = classifier.classifyHttpStatus(416, true, false);
        // 416 on a ranged resume retries once from scratch. With the third argument true it fails,
        // and without a range it is an ordinary HTTP_416 failure.
        assertFailure(firstRangeRefusal, "CANNOT_RESUME_RANGE_REJECTED", true, false);
        assertFailure(classifier.classifyHttpStatus(416, true, true), "CANNOT_RESUME_RANGE_REJECTED", false, false);
        assertFailure(classifier.classifyHttpStatus(416, false, false), "HTTP_416", false, false);
        // 408 retries.
        assertFailure(classifier.classifyHttpStatus(408, false, false), "HTTP_408", true, false);
        DownloadFailure throttled = classifier.classifyHttpStatus(429, false, false);
        assertFailure(throttled, "HTTP_429", true, false);
        // Only 429 is marked as a throttled retry; 503 retries without throttling.
        assertTrue(throttled.isThrottledRetry());
        assertFalse(classifier.classifyHttpStatus(503, false, false).isThrottledRetry());
        assertFailure(classifier.classifyHttpStatus(503, false, false), "HTTP_503", true, false);
        // 404 and 301 are both permanent.
        assertFailure(classifier.classifyHttpStatus(404, false, false), "HTTP_404", false, false);
        assertFailure(classifier.classifyHttpStatus(301, false, false), "HTTP_301", false, false);
    }
}
