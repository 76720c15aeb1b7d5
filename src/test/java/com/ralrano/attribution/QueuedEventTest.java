/*
 * Exercises QueuedEvent's JSON round trip, its seven-day expiry, the removal of the
 * adservices_token field and the send gate driven by nextAttemptAt. Events are built either with
 * all six fields (id, endpoint, payload, retries, createdAt, nextAttemptAt) or with the
 * three-argument constructor, whose event is eligible to send at once.
 */
package com.ralrano.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueuedEventTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    @Test
    public void jsonRoundTripKeepsThePayloadAsAString() throws Exception {
        JSONObject payload = new JSONObject().put("event", "install").put("adservices_token", "secret");
        QueuedEvent event = new QueuedEvent("evt-1", "/v1/events", payload, 3, 1234L, 5678L);

        JSONObject json = event.toJson();
        // The payload is written as JSON text, not as a nested object, so fromJson has to parse it
        // back.
        assertTrue(json.get("payload") instanceof String);
        // Parsing the serialized text first proves the event can be rebuilt from stored text
        // alone.
        QueuedEvent back = QueuedEvent.fromJson(new JSONObject(json.toString()));

        assertEquals("evt-1", back.getId());
        assertEquals("/v1/events", back.getEndpoint());
        assertEquals("secret", back.getPayload().getString("adservices_token"));
        assertEquals(3, back.getRetries());
        assertEquals(1234L, back.getCreatedAt());
        assertEquals(5678L, back.getNextAttemptAt());
        // A record without next_attempt_at still loads, and the field falls back to 0.
        json.remove("next_attempt_at");
        assertEquals(0L, QueuedEvent.fromJson(json).getNextAttemptAt());
    }

    @Test
    public void expiresAfterSevenDays() {
        long now = System.currentTimeMillis();
        // Six days old is not expired, while seven days plus one second is, so the cutoff lies
        // between the two.
        assertFalse(new QueuedEvent("a", "/e", new JSONObject(), 0, now - 6 * DAY_MS, 0).isExpired());
        assertTrue(new QueuedEvent("a", "/e", new JSONObject(), 0, now - 7 * DAY_MS - 1000, 0).isExpired());
    }

    @Test
    public void stripSensitiveFieldsRemovesTheAdServicesToken() throws Exception {
        QueuedEvent event = new QueuedEvent("a", "/e",
            new JSONObject().put("adservices_token", "secret").put("event", "install"));
        // Only the token goes; the other payload fields stay.
        event.stripSensitiveFields();
        assertFalse(event.getPayload().has("adservices_token"));
        assertTrue(event.getPayload().has("event"));
    }

    @Test
    public void eligibleOnceNextAttemptAtHasPassed() {
        QueuedEvent event = new QueuedEvent("a", "/e", new JSONObject());
        assertTrue(event.isEligibleForSend());
        // A nextAttemptAt one minute ahead holds the event back, and one millisecond in the past
        // frees it again.
        event.setNextAttemptAt(System.currentTimeMillis() + 60_000);
        assertFalse(event.isEligibleForSend());
        event.setNextAttemptAt(System.currentTimeMillis() - 1);
        assertTrue(event.isEligibleForSend());
    }
}
