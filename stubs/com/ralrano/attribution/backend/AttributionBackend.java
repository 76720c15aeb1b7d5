// Replacement of the attribution backend, which cannot be had here: a small working server on
// this machine's loopback address (plain HTTP, which HttpSender takes). It accepts a JSON event
// with 202 and keeps it, answers 409 to an Idempotency-Key it has already accepted and 400 to a
// body that is not JSON. A test may set the next answers itself (for example 429 or 503).
package com.ralrano.attribution.backend;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import org.json.JSONException;
import org.json.JSONObject;

public final class AttributionBackend implements Closeable {

    /** One event the backend accepted. */
    public static final class Accepted {
        public final String path;
        public final String idempotencyKey;
        public final String requestId;
        public final JSONObject body;

        Accepted(String path, String idempotencyKey, String requestId, JSONObject body) {
            this.path = path;
            this.idempotencyKey = idempotencyKey;
            this.requestId = requestId;
            this.body = body;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final List<Accepted> accepted = new ArrayList<>();
    private final Deque<MockResponse> setAnswers = new ArrayDeque<>();

    public AttributionBackend() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    public void start() throws IOException {
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** The base URL that HttpSender.configure takes. */
    public String baseUrl() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    /** For tests: the next request gets this status (and Retry-After, when not null) instead. */
    public synchronized void answerNext(int status, String retryAfter) {
        MockResponse.Builder response = new MockResponse.Builder().code(status);
        if (retryAfter != null) response.addHeader("Retry-After", retryAfter);
        setAnswers.add(response.build());
    }

    public synchronized List<Accepted> accepted() {
        return new ArrayList<>(accepted);
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        MockResponse set = setAnswers.poll();
        if (set != null) return set;
        if (!"POST".equals(request.getMethod())) {
            return new MockResponse.Builder().code(405).build();
        }
        JSONObject body;
        try {
            body = new JSONObject(request.getBody() == null ? "" : request.getBody().utf8());
        } catch (JSONException e) {
            return new MockResponse.Builder().code(400).body("{\"error\":\"body is not a JSON object\"}").build();
        }
        String key = request.getHeaders().get("Idempotency-Key");
        if (key != null) {
            for (Accepted previous : accepted) {
                if (key.equals(previous.idempotencyKey)) {
                    return new MockResponse.Builder().code(409).body("{\"error\":\"duplicate\"}").build();
                }
            }
        }
        accepted.add(new Accepted(request.getUrl().encodedPath(), key,
            request.getHeaders().get("X-Request-Id"), body));
        return new MockResponse.Builder().code(202).body("{\"accepted\":true}").build();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
