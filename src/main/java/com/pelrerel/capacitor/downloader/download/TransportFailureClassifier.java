/*
 * Maps a failed download attempt to a DownloadFailure that says whether to retry, retry over
 * HTTP/1, restart without a range, or fail with a DownloadManager error. classifyThrowable walks
 * the exception's cause chain through an ordered series of tests, and the first match wins: out of
 * space, HTTP/2 stream reset, connection shutdown, specific exception types, then message
 * keywords. classifyHttpStatus does the same for response codes. Callers supply the transport
 * state: whether HTTP/1 is already in use, whether this was a resume, and how many HTTP/2 failures
 * came before.
 */
package com.pelrerel.capacitor.downloader.download;

import android.app.DownloadManager;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

public class TransportFailureClassifier {

    static final int ERRNO_EDQUOT = 122;
    static final int ERRNO_ENOSPC = 28;

    /** Upper bound for cause-chain walks, guarding against cyclic cause chains. */
    private static final int MAX_CAUSE_DEPTH = 16;

    /**
     * Returns null unless the class's simple name is ErrnoException and it has a public errno
     * field holding an Integer. Any reflection failure also yields null.
     */
    private static Integer readErrno(Throwable t) {
        // ErrnoException is matched by simple name and its errno read reflectively.
        if (!"ErrnoException".equals(t.getClass().getSimpleName())) return null;
        try {
            Object value = t.getClass().getField("errno").get(t);
            return value instanceof Integer ? (Integer) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public DownloadFailure classifyThrowable(
        Throwable throwable,
        boolean usingHttp1,
        boolean resumeAttempt,
        int priorHttp2FailureCount
    ) {
        // The context-free result is built first and the throwable attached afterwards, so no
        // branch has to attach it itself.
        return classifyThrowableWithoutContext(throwable, usingHttp1, resumeAttempt, priorHttp2FailureCount)
            .withNativeError(throwable);
    }

    /**
     * Permanent failure for a write that ran out of space on the volume.
     */
    public static DownloadFailure insufficientStorage(Throwable t) {
        // A null throwable or a null message gives an empty message instead of throwing.
        String msg = t != null && t.getMessage() != null ? t.getMessage() : "";
        return DownloadFailure.fail(
            "INSUFFICIENT_STORAGE", msg,
            198, DownloadManager.ERROR_INSUFFICIENT_SPACE
        ).withNativeError(t);
    }

    /**
     * Whether this throwable chain describes a write that hit the volume limit:
     * errno 28 (ENOSPC) / 122 (EDQUOT), or their platform messages. Bounded chain walk.
     */
    public static boolean isOutOfSpace(Throwable throwable) {
        // Each link is tested first by errno, then by message keyword, before the walk moves to
        // its cause. Example: an IOException wrapping an ErrnoException with errno 28 matches on
        // the second link. A throwable that is its own cause stops the walk at once, while longer
        // cycles stop at MAX_CAUSE_DEPTH.
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            Integer errno = readErrno(current);
            if (errno != null && (errno == ERRNO_ENOSPC || errno == ERRNO_EDQUOT)) return true;
            String message = current.getMessage();
            if (message != null) {
                String lower = message.toLowerCase(Locale.US);
                if (lower.contains("enospc")
                    || lower.contains("no space left on device")
                    || lower.contains("edquot")
                    || lower.contains("disk quota exceeded")) return true;
            }
            if (current.getCause() == current) break;
            current = current.getCause();
            depth++;
        }
        return false;
    }

    private DownloadFailure classifyThrowableWithoutContext(
        Throwable throwable,
        boolean usingHttp1,
        boolean resumeAttempt,
        int priorHttp2FailureCount
    ) {
        // A null input gives a permanent unknown-error failure instead of throwing.
        if (throwable == null) {
            return DownloadFailure.fail("UNKNOWN_ERROR", "", 491, DownloadManager.ERROR_UNKNOWN);
        }

        // No-space test before the protocol steps — a local write failure, never a
        // transport condition.
        if (isOutOfSpace(throwable)) {
            return insufficientStorage(throwable);
        }

        // Stream resets are tested before the exception-type checks, so a reset wrapped around a
        // timeout or socket error is classified by its reset code.
        Throwable streamReset = findThrowableBySimpleName(throwable, "StreamResetException");
        if (streamReset != null) {
            return classifyStreamReset(
                extractStreamResetCode(streamReset),
                safeMessage(streamReset),
                usingHttp1,
                priorHttp2FailureCount
            );
        }

        Throwable shutdown = findThrowableBySimpleName(throwable, "ConnectionShutdownException");
        if (shutdown != null) {
            // On HTTP/2, the first shutdown gets a plain retry, and once at least one earlier
            // HTTP/2 failure is counted, the retry forces HTTP/1. Over HTTP/1 it is always a plain
            // retry. The message comes from the outermost throwable, not from the shutdown
            // exception.
            if (!usingHttp1 && priorHttp2FailureCount >= 1) {
                return DownloadFailure.retryForceHttp1("CONNECTION_SHUTDOWN", safeMessage(throwable));
            }
            return DownloadFailure.retry(
                "CONNECTION_SHUTDOWN",
                safeMessage(throwable),
                !usingHttp1,
                false
            );
        }

        // Type checks search the cause chain and take the outermost match, so their order decides
        // the code: an EOFException wrapped in a SocketTimeoutException is reported as TIMEOUT.
        Throwable timeout = findThrowableByType(throwable, SocketTimeoutException.class);
        if (timeout != null) {
            return DownloadFailure.retry("TIMEOUT", safeMessage(timeout));
        }

        Throwable unknownHost = findThrowableByType(throwable, UnknownHostException.class);
        if (unknownHost != null) {
            return DownloadFailure.retry("DNS_LOOKUP_FAILED", safeMessage(unknownHost));
        }

        Throwable eof = findThrowableByType(throwable, EOFException.class);
        if (eof != null) {
            return DownloadFailure.retry("UNEXPECTED_END_OF_STREAM", safeMessage(eof));
        }

        Throwable ssl = findThrowableByType(throwable, SSLException.class);
        if (ssl != null) {
            // Certificate and hostname problems fail at once, and only a reset or abort during the
            // handshake is retried. An SSLException saying "timed out" therefore fails as
            // SSL_ERROR instead of reaching the TIMEOUT checks below.
            String normalized = normalizeMessage(ssl);
            if (normalized.contains("certificate")
                || normalized.contains("hostname")
                || normalized.contains("pkix")
                || normalized.contains("trust anchor")
                || normalized.contains("unverified")) {
                return DownloadFailure.fail("SSL_VALIDATION_FAILED", safeMessage(ssl),
                    495, DownloadManager.ERROR_HTTP_DATA_ERROR);
            }
            if (normalized.contains("connection reset") || normalized.contains("connection abort")) {
                return DownloadFailure.retry("SSL_HANDSHAKE_RESET", safeMessage(ssl));
            }
            return DownloadFailure.fail("SSL_ERROR", safeMessage(ssl),
                495, DownloadManager.ERROR_HTTP_DATA_ERROR);
        }

        Throwable socketException = findThrowableByType(throwable, SocketException.class);
        // A SocketException whose message matches none of these keywords does not return here and
        // goes on to the message checks below.
        if (socketException != null) {
            String normalized = normalizeMessage(socketException);
            if (normalized.contains("connection reset")) {
                return DownloadFailure.retry("CONNECTION_RESET", safeMessage(socketException));
            }
            if (normalized.contains("broken pipe")) {
                return DownloadFailure.retry("BROKEN_PIPE", safeMessage(socketException));
            }
            if (normalized.contains("network is unreachable")) {
                return DownloadFailure.retry("NETWORK_UNREACHABLE", safeMessage(socketException));
            }
            if (normalized.contains("connection refused")) {
                return DownloadFailure.retry("CONNECTION_REFUSED", safeMessage(socketException));
            }
            if (normalized.contains("connection abort")) {
                return DownloadFailure.retry("CONNECTION_ABORTED", safeMessage(socketException));
            }
            if (normalized.contains("socket closed") || normalized.contains("socket is closed")) {
                return DownloadFailure.retry("SOCKET_CLOSED", safeMessage(socketException));
            }
            if (normalized.contains("timed out")) {
                return DownloadFailure.retry("TIMEOUT", safeMessage(socketException));
            }
            if (normalized.contains("no route to host") || normalized.contains("host is unreachable")) {
                return DownloadFailure.retry("HOST_UNREACHABLE", safeMessage(socketException));
            }
        }

        // The fallback keyword checks read only the outermost throwable's message, not its causes'
        // messages. "timeout" and "timed out" are separate tests because neither phrase contains
        // the other.
        String normalized = normalizeMessage(throwable);
        if (normalized.contains("unexpected end of stream")) {
            return DownloadFailure.retry("UNEXPECTED_END_OF_STREAM", safeMessage(throwable));
        }
        if (normalized.contains("timeout") || normalized.contains("etimedout")) {
            return DownloadFailure.retry("TIMEOUT", safeMessage(throwable));
        }
        if (normalized.contains("connection reset")) {
            return DownloadFailure.retry("CONNECTION_RESET", safeMessage(throwable));
        }
        if (normalized.contains("broken pipe")) {
            return DownloadFailure.retry("BROKEN_PIPE", safeMessage(throwable));
        }
        if (normalized.contains("connection abort")) {
            return DownloadFailure.retry("CONNECTION_ABORTED", safeMessage(throwable));
        }
        if (normalized.contains("socket closed") || normalized.contains("socket is closed")) {
            return DownloadFailure.retry("SOCKET_CLOSED", safeMessage(throwable));
        }
        if (normalized.contains("timed out")) {
            return DownloadFailure.retry("TIMEOUT", safeMessage(throwable));
        }

        // Anything unmatched is a permanent failure, so a new transient error is retried only
        // after a type or keyword for it is added above.
        return DownloadFailure.fail("UNKNOWN_IO_ERROR", safeMessage(throwable),
            491, DownloadManager.ERROR_UNKNOWN);
    }

    public DownloadFailure classifyHttpStatus(
        int httpStatusCode,
        boolean resumeAttempt,
        boolean retriedWithoutRange
    ) {
        return classifyHttpStatusWithoutContext(httpStatusCode, resumeAttempt, retriedWithoutRange)
            .withHttpStatusCode(httpStatusCode);
    }

    private DownloadFailure classifyHttpStatusWithoutContext(
        int httpStatusCode,
        boolean resumeAttempt,
        boolean retriedWithoutRange
    ) {
        // A 416 on a resume first restarts without a range, and fails if that has already been
        // tried. A 416 without a resume falls through to the generic HTTP failure below.
        if (httpStatusCode == 416 && resumeAttempt) {
            if (!retriedWithoutRange) {
                return DownloadFailure.retryFromScratch("CANNOT_RESUME_RANGE_REJECTED", "HTTP 416");
            }
            return DownloadFailure.fail("CANNOT_RESUME_RANGE_REJECTED", "HTTP 416",
                489, DownloadManager.ERROR_CANNOT_RESUME);
        }
        if (httpStatusCode == 408) {
            return DownloadFailure.retry("HTTP_408", "HTTP 408");
        }
        if (httpStatusCode == 429) {
            // 429 is the only status built with the four-argument retry, with its last flag set to
            // true as for the ENHANCE_YOUR_CALM stream reset.
            return DownloadFailure.retry("HTTP_429", "HTTP 429", false, true);
        }
        if (httpStatusCode >= 500 && httpStatusCode < 600) {
            return DownloadFailure.retry("HTTP_" + httpStatusCode, "HTTP " + httpStatusCode);
        }
        // Every other status becomes a permanent failure coded HTTP_<status>; for example, 404
        // gives HTTP_404, and so does a 416 outside a resume.
        return DownloadFailure.fail("HTTP_" + httpStatusCode, "HTTP " + httpStatusCode,
            494, DownloadManager.ERROR_UNHANDLED_HTTP_CODE);
    }

    private DownloadFailure classifyStreamReset(
        String resetCode,
        String rawMessage,
        boolean usingHttp1,
        int priorHttp2FailureCount
    ) {
        // The reset code becomes the failure code with an HTTP2_ prefix, so REFUSED_STREAM gives
        // HTTP2_REFUSED_STREAM. CANCEL is the only code renamed, to HTTP2_CANCEL_REMOTE.
        String code = "HTTP2_" + resetCode;
        switch (resetCode) {
            // These codes retry once on HTTP/2 and then move to HTTP/1. With
            // priorHttp2FailureCount 0 the result is a plain retry, and with 1 or more it forces
            // HTTP/1. Over HTTP/1 they keep retrying plainly.
            case "INTERNAL_ERROR":
            case "REFUSED_STREAM":
                if (!usingHttp1 && priorHttp2FailureCount >= 1) {
                    return DownloadFailure.retryForceHttp1(code, rawMessage);
                }
                return DownloadFailure.retry(code, rawMessage, !usingHttp1, false);
            // Protocol and frame-size errors switch to HTTP/1 at once and fail only when HTTP/1
            // was already in use.
            case "PROTOCOL_ERROR":
                if (usingHttp1) {
                    return DownloadFailure.fail(code, rawMessage, 495, DownloadManager.ERROR_HTTP_DATA_ERROR);
                }
                return DownloadFailure.retryForceHttp1(code, rawMessage);
            // Fails on either protocol, with no retry.
            case "FLOW_CONTROL_ERROR":
                return DownloadFailure.fail(code, rawMessage, 495, DownloadManager.ERROR_HTTP_DATA_ERROR);
            case "SETTINGS_TIMEOUT":
            case "STREAM_CLOSED":
            case "CONNECT_ERROR":
                if (!usingHttp1 && priorHttp2FailureCount >= 1) {
                    return DownloadFailure.retryForceHttp1(code, rawMessage);
                }
                return DownloadFailure.retry(code, rawMessage, !usingHttp1, false);
            case "FRAME_SIZE_ERROR":
                if (usingHttp1) {
                    return DownloadFailure.fail(code, rawMessage, 495, DownloadManager.ERROR_HTTP_DATA_ERROR);
                }
                return DownloadFailure.retryForceHttp1(code, rawMessage);
            case "COMPRESSION_ERROR":
                return DownloadFailure.fail(code, rawMessage, 495, DownloadManager.ERROR_HTTP_DATA_ERROR);
            case "INADEQUATE_SECURITY":
                return DownloadFailure.fail(code, rawMessage, 495, DownloadManager.ERROR_HTTP_DATA_ERROR);
            case "HTTP_1_1_REQUIRED":
                return DownloadFailure.retryForceHttp1(code, rawMessage);
            case "ENHANCE_YOUR_CALM":
                return DownloadFailure.retry(code, rawMessage, !usingHttp1, true);
            case "NO_ERROR":
                return DownloadFailure.retry(code, rawMessage, !usingHttp1, false);
            case "CANCEL":
                return DownloadFailure.retry("HTTP2_CANCEL_REMOTE", rawMessage, !usingHttp1, false);
            // Unknown codes, including the STREAM_RESET placeholder from extractStreamResetCode,
            // get the same retry-then-HTTP/1 treatment as INTERNAL_ERROR.
            default:
                if (!usingHttp1 && priorHttp2FailureCount >= 1) {
                    return DownloadFailure.retryForceHttp1(code, rawMessage);
                }
                return DownloadFailure.retry(code, rawMessage, !usingHttp1, false);
        }
    }

    /**
     * Matches by simple class name alone, so a class of that name from any package counts. Returns
     * the outermost match within MAX_CAUSE_DEPTH links.
     */
    private Throwable findThrowableBySimpleName(Throwable throwable, String simpleName) {
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            if (simpleName.equals(current.getClass().getSimpleName())) {
                return current;
            }
            if (current.getCause() == current) break;
            current = current.getCause();
            depth++;
        }
        return null;
    }

    private <T extends Throwable> T findThrowableByType(Throwable throwable, Class<T> type) {
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            // isInstance lets subclasses of the requested type match as well.
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            if (current.getCause() == current) break;
            current = current.getCause();
            depth++;
        }
        return null;
    }

    private String extractStreamResetCode(Throwable throwable) {
        try {
            // Reads a public errorCode field reflectively and upper-cases its string form. A
            // missing field, an access error or a null value falls back to message matching.
            Object value = throwable.getClass().getField("errorCode").get(throwable);
            if (value != null) {
                return value.toString().toUpperCase(Locale.US);
            }
        } catch (Exception ignored) {
            // Fall through to message matching.
        }

        // The message fallback recognizes only some codes; SETTINGS_TIMEOUT, STREAM_CLOSED,
        // CONNECT_ERROR and FRAME_SIZE_ERROR can arrive only through the errorCode field. The
        // general word "cancel" is tested last, so a more specific code in the same message wins.
        String message = normalizeMessage(throwable);
        if (message.contains("internal_error")) return "INTERNAL_ERROR";
        if (message.contains("refused_stream")) return "REFUSED_STREAM";
        if (message.contains("http_1_1_required")) return "HTTP_1_1_REQUIRED";
        if (message.contains("protocol_error")) return "PROTOCOL_ERROR";
        if (message.contains("flow_control_error")) return "FLOW_CONTROL_ERROR";
        if (message.contains("compression_error")) return "COMPRESSION_ERROR";
        if (message.contains("inadequate_security")) return "INADEQUATE_SECURITY";
        if (message.contains("enhance_your_calm")) return "ENHANCE_YOUR_CALM";
        if (message.contains("no_error")) return "NO_ERROR";
        if (message.contains("cancel")) return "CANCEL";
        return "STREAM_RESET";
    }

    private String normalizeMessage(Throwable throwable) {
        return safeMessage(throwable).toLowerCase(Locale.US);
    }

    /**
     * Never returns null: a null throwable or a null message gives an empty string, which keeps
     * the contains checks from throwing.
     */
    private String safeMessage(Throwable throwable) {
        String message = throwable != null ? throwable.getMessage() : null;
        return message != null ? message : "";
    }
}
