/*
 * Tests HttpSender against a local AttributionBackend that can be told how to answer the next
 * requests. Each send returns a SendResult with the HTTP status (0 when no response came), whether
 * to retry, and after how long. 2xx and a 409 duplicate count as delivered, and 400 is final. 429
 * waits for Retry-After or a minute. 5xx and network errors follow a backoff table until the
 * configured retry count is reached.
 */
package com.ralrano.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrano.attribution.backend.AttributionBackend;
import java.net.ServerSocket;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpSenderTest {

    private final AttributionBackend backend = new AttributionBackend();
    private final HttpSender sender = new HttpSender();

    @Before
    public void setUp() throws Exception {
        backend.start();
        // The base url ends in a slash and event paths start with one, yet the backend records a
        // path with a single slash.
        sender.configure(backend.baseUrl() + "/", 5000, 5, false);
    }

    @After
    public void tearDown() throws Exception {
        backend.close();
    }

    /**
     * retries is the event's count of earlier attempts. It selects the backoff step and is checked
     * against the configured limit.
     */
    private static QueuedEvent event(String id, int retries) throws Exception {
        return new QueuedEvent(id, "/v1/events/install", new JSONObject().put("event", "install"),
            retries, System.currentTimeMillis(), 0);
    }

    @Test
    public void postsThePayloadWithIdempotencyKeyAndAFreshRequestId() throws Exception {
        HttpSender.SendResult first = sender.send(event("evt-1", 0));
        assertEquals(202, first.statusCode);
        assertFalse(first.shouldRetry);
        assertNull(first.error);

        // A resend of the same event is a duplicate, which also counts as delivered.
        HttpSender.SendResult again = sender.send(event("evt-1", 1));
        assertEquals(409, again.statusCode);
        assertFalse(again.shouldRetry);
        assertNull(again.error);

        sender.send(event("evt-2", 0));
        List<AttributionBackend.Accepted> accepted = backend.accepted();
        // Only two requests were stored, because the duplicate was refused. The event id is the
        // idempotency key, while each request gets its own request id.
        assertEquals(2, accepted.size());
        assertEquals("/v1/events/install", accepted.get(0).path);
        assertEquals("evt-1", accepted.get(0).idempotencyKey);
        assertEquals("install", accepted.get(0).body.getString("event"));
        assertNotEquals(accepted.get(0).requestId, accepted.get(1).requestId);
    }

    @Test
    public void badRequestIsNotRetried() throws Exception {
        // answerNext queues one scripted status, with an optional Retry-After value, for the next
        // request.
        backend.answerNext(400, null);
        HttpSender.SendResult result = sender.send(event("evt-1", 0));
        assertEquals(400, result.statusCode);
        assertFalse(result.shouldRetry);
    }

    @Test
    public void rateLimitRetriesAfterRetryAfterSecondsOrOneMinute() throws Exception {
        backend.answerNext(429, "120");
        backend.answerNext(429, null);
        backend.answerNext(429, "soon");

        // Nine earlier retries is over the limit of 5, yet a 429 still retries: rate limiting
        // ignores the retry count.
        HttpSender.SendResult told = sender.send(event("evt-1", 9));
        assertTrue(told.shouldRetry);
        // A Retry-After of 120 seconds becomes 120000 ms.
        assertEquals(120000L, told.retryAfterMs);
        assertEquals(60000L, sender.send(event("evt-1", 0)).retryAfterMs);
        // A missing or non-numeric Retry-After falls back to 60000 ms.
        assertEquals(60000L, sender.send(event("evt-1", 0)).retryAfterMs);
    }

    @Test
    public void serverErrorsFollowTheBackoffScheduleWhileRetriesRemain() throws Exception {
        // The delay is picked by the event's retry count, from 1000 ms at 0 up to 600000 ms at 4.
        long[] expected = {1000, 5000, 30000, 120000, 600000};
        for (int retries = 0; retries < 5; retries++) {
            backend.answerNext(503, null);
            HttpSender.SendResult result = sender.send(event("evt-1", retries));
            assertTrue(result.shouldRetry);
            assertEquals(expected[retries], result.retryAfterMs);
        }
        backend.answerNext(500, null);
        // At the configured limit of 5 retries, a 500 is no longer retried.
        assertFalse(sender.send(event("evt-1", 5)).shouldRetry);
    }

    @Test
    public void networkErrorsRetryOnTheSameSchedule() throws Exception {
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so the connection fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The limit is now 2 retries.
        sender.configure("http://localhost:" + closedPort, 2000, 2, false);

        HttpSender.SendResult result = sender.send(event("evt-1", 1));
        // With no response the status is 0, and retry 1 waits 5000 ms, the same step a server
        // error would get.
        assertEquals(0, result.statusCode);
        assertTrue(result.shouldRetry);
        assertEquals(5000L, result.retryAfterMs);
        assertFalse(sender.send(event("evt-1", 2)).shouldRetry);
    }

    @Test
    public void unconfiguredSendsRetryAfterOneSecond() throws Exception {
        // A sender that was never configured does not send. It reports status 0 and asks to retry
        // after 1000 ms.
        HttpSender.SendResult result = new HttpSender().send(event("evt-1", 0));
        assertEquals(0, result.statusCode);
        assertTrue(result.shouldRetry);
        assertEquals(1000L, result.retryAfterMs);
        assertTrue(backend.accepted().isEmpty());
    }
}
