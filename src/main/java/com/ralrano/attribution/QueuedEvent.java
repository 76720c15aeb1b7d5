/*
 * Holds one pending request: a stable id, the endpoint path, the JSON body, a retry counter, and
 * creation and next-attempt times in epoch milliseconds. The sender reads it while callers update
 * retries and nextAttemptAt between attempts, and toJson and fromJson round-trip it for storage.
 */
package com.ralrano.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event waiting to be dispatched.
 */
public class QueuedEvent {

    private final String id;
    private final String endpoint;
    private final JSONObject payload;
    private int retries;
    private final long createdAt;
    private long nextAttemptAt;

    public QueuedEvent(String id, String endpoint, JSONObject payload) {
        this.id = id;
        this.endpoint = endpoint;
        this.payload = payload;
        this.retries = 0;
        this.createdAt = System.currentTimeMillis();
        // A next-attempt time of 0 makes a new event eligible at once, since any current time is
        // at least 0.
        this.nextAttemptAt = 0;
    }

    // Constructor for deserialization
    public QueuedEvent(String id, String endpoint, JSONObject payload, int retries, long createdAt, long nextAttemptAt) {
        this.id = id;
        this.endpoint = endpoint;
        this.payload = payload;
        this.retries = retries;
        this.createdAt = createdAt;
        this.nextAttemptAt = nextAttemptAt;
    }

    public String getId() {
        return id;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public int getRetries() {
        return retries;
    }

    public void incrementRetries() {
        this.retries++;
    }

    /**
     * Remove sensitive fields (adservices_token) from the payload.
     */
    public void stripSensitiveFields() {
        // Edits the payload in place, so later sends and any toJson after this call no longer
        // include the field.
        payload.remove("adservices_token");
    }

    public long getNextAttemptAt() {
        return nextAttemptAt;
    }

    public void setNextAttemptAt(long nextAttemptAt) {
        this.nextAttemptAt = nextAttemptAt;
    }

    public boolean isEligibleForSend() {
        return System.currentTimeMillis() >= nextAttemptAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Check if event has expired (older than 7 days).
     */
    public boolean isExpired() {
        // This is 604800000 ms; the trailing long literal makes the final multiplication run in
        // long arithmetic.
        long sevenDaysMs = 7 * 24 * 60 * 60 * 1000L;
        return System.currentTimeMillis() - createdAt > sevenDaysMs;
    }

    /**
     * Serialize to JSON for persistence.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("endpoint", endpoint);
        // The payload is stored as a string and re-parsed in fromJson, so it persists as nested
        // text.
        json.put("payload", payload.toString());
        json.put("retries", retries);
        json.put("created_at", createdAt);
        json.put("next_attempt_at", nextAttemptAt);
        return json;
    }

    /**
     * Deserialize from JSON.
     */
    public static QueuedEvent fromJson(JSONObject json) throws JSONException {
        // Records saved without next_attempt_at load with 0 and are eligible immediately; any
        // other missing key throws JSONException.
        return new QueuedEvent(
                json.getString("id"),
                json.getString("endpoint"),
                new JSONObject(json.getString("payload")),
                json.getInt("retries"),
                json.getLong("created_at"),
                json.optLong("next_attempt_at", 0)
        );
    }
}
