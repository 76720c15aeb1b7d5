/*
 * Checks SourceTracker, which turns recorded parameters into a Snapshot holding a source bucket, a
 * capture time and a flag for a ttclid click id. Recording is first-touch per key: a key already
 * stored keeps its first value, new keys are still added, and the capture time stays that of the
 * first stored key. clear forgets all of it, so the next recordParams counts as a new first touch.
 */
package com.ralrano.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SourceTrackerTest {

    /**
     * JUnit builds a new test instance for each method, and the organic test expects nothing to be
     * stored at its start.
     */
    private final SourceTracker tracker = new SourceTracker(RuntimeEnvironment.getApplication());

    /**
     * Pairs alternating arguments into a map; for example ("gclid", "g") gives {gclid=g}.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    /**
     * Clears first, so each precedence case is judged on its own parameters and not on earlier
     * first touches.
     */
    private String sourceOf(String... keyValues) {
        tracker.clear();
        tracker.recordParams(params(keyValues));
        return tracker.currentSource().source;
    }

    @Test
    public void firstTouchPerKeyAndCaptureTimeFromTheFirstStoredKey() throws Exception {
        tracker.recordParams(params("fbclid", "fb-1", "unrelated", "x"));
        SourceTracker.Snapshot first = tracker.currentSource();
        assertEquals("facebook", first.source);
        assertNotNull(first.capturedAt);
        // capturedAt is UTC ISO-8601 text with milliseconds and a Z suffix.
        assertTrue(first.capturedAt.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));

        // The pause would give a later capture a different time, so equal times below prove that
        // the first one was kept.
        Thread.sleep(5);
        // fbclid keeps its first value; gclid is new and is stored, with the first capture time.
        tracker.recordParams(params("fbclid", "fb-2", "gclid", "g-1"));
        SourceTracker.Snapshot second = tracker.currentSource();
        // fbclid kept its first value, but the newly stored gclid outranks it, so the bucket
        // changes while the capture time does not.
        assertEquals("google", second.source);
        assertEquals(first.capturedAt, second.capturedAt);
    }

    @Test
    public void sourceBucketsByPrecedence() {
        // The click ids rank ttclid, then gclid, gbraid, wbraid or the utm_source value below,
        // then fbclid; any other utm_source gives "other", and an empty value counts as absent,
        // giving "organic".
        assertEquals("tiktok", sourceOf("ttclid", "t", "gclid", "g", "fbclid", "f"));
        assertTrue(tracker.currentSource().hasTikTokClickId);
        assertEquals("google", sourceOf("gclid", "g", "fbclid", "f"));
        assertEquals("google", sourceOf("gbraid", "g"));
        assertEquals("google", sourceOf("wbraid", "w"));
        assertEquals("google", sourceOf("utm_source", "GoogleAds", "fbclid", "f"));
        // The flag is false whenever no ttclid was recorded.
        assertFalse(tracker.currentSource().hasTikTokClickId);
        assertEquals("facebook", sourceOf("fbclid", "f", "utm_source", "newsletter"));
        assertEquals("other", sourceOf("utm_source", "newsletter"));
        assertEquals("organic", sourceOf("gclid", ""));
    }

    @Test
    public void organicHasNoCaptureTimeAndClearForgetsTheSource() {
        // With nothing recorded the source is organic and capturedAt is null.
        assertNull(tracker.currentSource().capturedAt);
        tracker.recordParams(params("ttclid", "t"));
        tracker.clear();
        SourceTracker.Snapshot cleared = tracker.currentSource();
        assertEquals("organic", cleared.source);
        assertNull(cleared.capturedAt);
        // After clear, a new first touch is recorded.
        tracker.recordParams(params("utm_source", "partner"));
        assertEquals("other", tracker.currentSource().source);
    }
}
