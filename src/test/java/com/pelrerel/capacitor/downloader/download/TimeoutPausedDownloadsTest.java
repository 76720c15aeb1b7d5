/*
 * Robolectric tests of TimeoutPausedDownloads over a SharedPreferences store named timeout_paused.
 * Ids keep their insertion order without repeats and are saved as comma-separated text that later
 * instances read back. drain returns the ids and removes the stored value. Unreadable tokens are
 * dropped and counted in a single warning, which the warnings list collects.
 */
package com.pelrerel.capacitor.downloader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeoutPausedDownloadsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> warnings = new ArrayList<>();
    private final StringStore store = new SharedPreferencesStringStore(context, "timeout_paused");

    private TimeoutPausedDownloads paused() {
        // A fresh instance per call shows that nothing is kept between calls except what is in the
        // store.
        return new TimeoutPausedDownloads(store, warnings::add);
    }

    @Test
    public void idsKeepOrderSurviveANewInstanceAndDrainEmptiesTheStore() {
        paused().addAll(new LinkedHashSet<>(Arrays.asList(30L, 10L)));
        // 10 is already stored, so only 20 is appended.
        paused().addAll(new LinkedHashSet<>(Arrays.asList(10L, 20L)));
        assertEquals("30,10,20", store.read());

        assertEquals(Arrays.asList(30L, 10L, 20L), new ArrayList<>(paused().drain()));
        // A new store over the same name reads null, so drain removed the value rather than
        // writing empty text.
        assertNull(new SharedPreferencesStringStore(context, "timeout_paused").read());
        assertTrue(paused().drain().isEmpty());
        assertTrue(warnings.isEmpty());
    }

    @Test
    public void unreadableTokensAreSkippedAndReportedOnce() {
        store.write("5, x ,,7,9q");
        // x and 9q are counted as unreadable. The empty token between the two commas is skipped
        // without being counted.
        assertEquals(Arrays.asList(5L, 7L), new ArrayList<>(paused().drain()));
        assertEquals(Arrays.asList("Skipped 2 unreadable timeout-paused download id(s)"), warnings);

        store.write("1,bad");
        paused().addAll(new LinkedHashSet<>(Arrays.asList(2L)));
        // The next save drops what could not be read.
        assertEquals("1,2", store.read());
    }
}
