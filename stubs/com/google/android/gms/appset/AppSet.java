// Stand-in for Google Play services' app set id (an ad service, not rebuilt). It behaves as a
// device without Play services: the task fails, unless a test's own call set an id.
package com.google.android.gms.appset;

import android.content.Context;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.tasks.Task;

public final class AppSet {
    private static volatile String testAppSetId;

    private AppSet() {}

    public static AppSetIdClient getClient(Context context) {
        return () -> {
            String id = testAppSetId;
            return id != null
                ? Task.succeeded(new AppSetIdInfo(id))
                : Task.failed(new GooglePlayServicesNotAvailableException(1));
        };
    }

    /** For tests only: the app set id to report, or null for a device without Play services. */
    public static void setAppSetIdForTest(String id) {
        testAppSetId = id;
    }
}
