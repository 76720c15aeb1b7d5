// Stand-in for Google Play services' advertising id client (an ad service, not rebuilt). It
// behaves as a device without Play services, unless a test's own call set an id.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import java.io.IOException;

public final class AdvertisingIdClient {
    private static volatile Info testInfo;

    private AdvertisingIdClient() {}

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        Info info = testInfo;
        if (info == null) throw new GooglePlayServicesNotAvailableException(1);
        return info;
    }

    /** For tests only: the id and limit flag to report, or null for a device without Play services. */
    public static void setInfoForTest(Info info) {
        testInfo = info;
    }
}
