/*
 * Prints the results of one pass through the attribution library on Robolectric. It shows the
 * Google device id with its availability reason, the install id, and the attribution source
 * recorded from referrer parameters. It then builds an install event from these, posts it with
 * HttpSender to a local AttributionBackend, and prints the body the backend kept.
 */
package com.ralrano.attribution;

import android.content.Context;
import com.ralrano.attribution.backend.AttributionBackend;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example use of the attribution library, as its caller would join it, against the backend
 * replacement. Run it with
 * {@code mvn -q test -Dtest=AttributionExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        GoogleDeviceIdCollector collector = new GoogleDeviceIdCollector(context);
        GoogleDeviceIdCollector.GoogleDeviceId deviceId = collector.collectBlocking();
        // shutdown stops the collector's own executor once its one result is in hand.
        collector.shutdown();
        System.out.println("device id: rdid=" + deviceId.rdid + " type=" + deviceId.idType
            + " lat=" + deviceId.lat + " reason=" + deviceId.availabilityReason);

        String installId = new IdentityManager(context).getInstallId();
        System.out.println("install id: " + installId);

        SourceTracker tracker = new SourceTracker(context);
        Map<String, String> referrer = new HashMap<>();
        referrer.put("utm_source", "google-play");
        referrer.put("gclid", "Cj0KCQ-example");
        // recordParams is given utm_source and gclid as a referrer would carry them. currentSource
        // then returns the source recorded so far with its capture time.
        tracker.recordParams(referrer);
        SourceTracker.Snapshot source = tracker.currentSource();
        System.out.println("source: " + source.source + " capturedAt=" + source.capturedAt);

        try (AttributionBackend backend = new AttributionBackend()) {
            backend.start();
            HttpSender sender = new HttpSender();
            // The third argument is the retry count at which HttpSender stops asking for retries,
            // as HttpSenderTest shows.
            sender.configure(backend.baseUrl(), 5000, 5, false);
            // A null rdid is written as JSONObject.NULL, because put with a null value would
            // remove the key instead of storing a null.
            JSONObject payload = new JSONObject()
                .put("install_id", installId)
                .put("source", source.source)
                .put("rdid", deviceId.rdid == null ? JSONObject.NULL : deviceId.rdid)
                .put("availability_reason", deviceId.availabilityReason);
            // The event id becomes the request's idempotency key, so a resend of the same install
            // is seen as a duplicate.
            QueuedEvent event = new QueuedEvent(installId + ":install", "/v1/install", payload);
            HttpSender.SendResult result = sender.send(event);
            System.out.println("send: HTTP " + result.statusCode + " retry=" + result.shouldRetry);
            // accepted() lists the requests the backend stored, and get(0) throws if the send
            // never reached it.
            System.out.println("backend kept: " + backend.accepted().get(0).body);
        }
    }
}
