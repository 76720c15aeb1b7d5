/*
 * Robolectric tests of GoogleDeviceIdCollector, driven by the test hooks on AdvertisingIdClient
 * and AppSet. An open advertising id is reported as is, and a limited or ZERO one as ZERO with lat
 * 1. A missing id falls back to the app set id and then to none, and a missed deadline reports a
 * timeout. A result is cached until invalidate, except a timeout, and shutdown stops only an
 * executor the collector created itself.
 */
package com.ralrano.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.ralrano.attribution.GoogleDeviceIdCollector.GoogleDeviceId;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleDeviceIdCollectorTest {
    private static final String AAID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    private static final String ZERO = "00000000-0000-0000-0000-000000000000";

    private final Context context = RuntimeEnvironment.getApplication();
    private final GoogleDeviceIdCollector collector = new GoogleDeviceIdCollector(context);

    @After
    public void tearDown() {
        // Both hooks are static, so they are cleared after each test to keep one test's answers
        // out of the next.
        collector.shutdown();
        AdvertisingIdClient.setInfoForTest(null);
        AppSet.setAppSetIdForTest(null);
    }

    private GoogleDeviceId collectWith(AdvertisingIdClient.Info info) {
        AdvertisingIdClient.setInfoForTest(info);
        // invalidate drops the cached result, so the newly set Info is actually read.
        collector.invalidate();
        return collector.collectBlocking(2000);
    }

    @Test
    public void returnsTheAdvertisingIdWhenOpen() {
        GoogleDeviceId id = collectWith(new AdvertisingIdClient.Info(AAID, false));
        assertEquals(AAID, id.rdid);
        assertEquals(GoogleDeviceIdCollector.ID_TYPE_ADVERTISING, id.idType);
        // lat is 0 for an open id.
        assertEquals(Integer.valueOf(0), id.lat);
        assertEquals(GoogleDeviceIdCollector.REASON_AVAILABLE, id.availabilityReason);
    }

    @Test
    public void limitedTrackingOrAZeroIdReportsTheZeroIdLimited() {
        // An app set id is present but unused: a limited or ZERO advertising id is reported as
        // ZERO instead of falling back.
        AppSet.setAppSetIdForTest("app-set-1");
        for (AdvertisingIdClient.Info info : new AdvertisingIdClient.Info[] {
                new AdvertisingIdClient.Info(AAID, true), new AdvertisingIdClient.Info(ZERO, false)}) {
            GoogleDeviceId id = collectWith(info);
            assertEquals(ZERO, id.rdid);
            assertEquals(GoogleDeviceIdCollector.ID_TYPE_ADVERTISING, id.idType);
            assertEquals(Integer.valueOf(1), id.lat);
            assertEquals(GoogleDeviceIdCollector.REASON_PRIVACY_LIMITED, id.availabilityReason);
        }
    }

    @Test
    public void fallsBackToTheAppSetIdThenToUnavailable() {
        AppSet.setAppSetIdForTest("app-set-1");
        // With no Info at all, the app set id is used and counts as available.
        GoogleDeviceId appSet = collectWith(null);
        assertEquals("app-set-1", appSet.rdid);
        assertEquals(GoogleDeviceIdCollector.ID_TYPE_APP_SET, appSet.idType);
        assertEquals(GoogleDeviceIdCollector.REASON_AVAILABLE, appSet.availabilityReason);
        // A null id from Play services also falls back.
        assertEquals("app-set-1", collectWith(new AdvertisingIdClient.Info(null, false)).rdid);

        AppSet.setAppSetIdForTest(null);
        // With neither id, there is no rdid and no lat.
        GoogleDeviceId none = collectWith(null);
        assertNull(none.rdid);
        assertNull(none.lat);
        assertEquals(GoogleDeviceIdCollector.REASON_TECHNICAL_UNAVAILABLE, none.availabilityReason);
    }

    @Test
    public void aPassedDeadlineReportsTimeout() throws Exception {
        // A single-thread executor is kept busy by a task that waits on the latch. The collector's
        // task therefore queues behind it and cannot finish within the 50 ms given to the
        // constructor.
        ExecutorService busy = Executors.newSingleThreadExecutor();
        CountDownLatch release = new CountDownLatch(1);
        busy.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        AdvertisingIdClient.setInfoForTest(new AdvertisingIdClient.Info(AAID, false));
        GoogleDeviceIdCollector slow = new GoogleDeviceIdCollector(context, busy, 50);

        // collectBlocking without an argument waits only as long as the constructor allowed.
        GoogleDeviceId id = slow.collectBlocking();

        assertEquals(GoogleDeviceIdCollector.REASON_TIMEOUT, id.availabilityReason);
        assertNull(id.rdid);
        // A timeout is not cached: the next call collects again.
        release.countDown();
        // Once the latch is released, the queued task runs, and the next call returns the
        // advertising id.
        assertEquals(AAID, slow.collectBlocking(2000).rdid);
        // The caller's executor is not the collector's to stop.
        slow.shutdown();
        assertFalse(busy.isShutdown());
        // The test stops the executor itself.
        busy.shutdownNow();
    }

    @Test
    public void aResultIsCachedUntilInvalidated() {
        assertEquals(AAID, collectWith(new AdvertisingIdClient.Info(AAID, false)).rdid);
        AdvertisingIdClient.setInfoForTest(null);
        AppSet.setAppSetIdForTest("app-set-2");

        // Changed hooks have no effect while the first result is cached.
        assertEquals(AAID, collector.collectBlocking(2000).rdid);
        collector.invalidate();
        // After invalidate, the null Info sends collection to the app set id.
        assertEquals("app-set-2", collector.collectBlocking(2000).rdid);
    }

    @Test(expected = RejectedExecutionException.class)
    public void shutdownStopsTheCollectorsOwnExecutor() {
        collector.shutdown();
        // The collector's own executor refuses new work after shutdown, so collectAsync throws.
        collector.collectAsync();
    }
}
