/*
 * Robolectric tests of InstallSourcePlugin's get call. Each test sets the app's install source on
 * the shadow package manager, calls get through a real Bridge, and checks the installer and
 * initiator strings in the resolved object. Missing, empty and unreadable sources all come back as
 * "none".
 */
package com.cytarel.video.recorder.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallSourcePluginTest {

    private Activity activity;
    private Bridge bridge;
    private InstallSourcePlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new Bridge(activity.getApplicationContext(), activity, new WebView(activity));
        plugin = bridge.registerPlugin(InstallSourcePlugin.class, new JSONObject());
    }

    private JSObject get() {
        return bridge.call(plugin, "get", new JSObject()).getResolved();
    }

    @Test
    public void reportsInstallerAndInitiator() {
        // The shadow takes the initiating package before the installing one. That is why shell
        // comes back as the initiator and vending as the installer.
        shadowOf(activity.getPackageManager())
            .setInstallSourceInfo(activity.getPackageName(), "com.android.shell", "com.android.vending");

        JSObject result = get();

        assertEquals("com.android.vending", result.optString("installer"));
        assertEquals("com.android.shell", result.optString("initiator"));
    }

    @Test
    public void nullOrEmptyBecomesNone() {
        // An empty initiator and a null installer are both reported as "none".
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "", null);

        JSObject result = get();

        assertEquals("none", result.optString("installer"));
        assertEquals("none", result.optString("initiator"));
    }

    @Test
    public void aFailedLookupReportsNoneForBoth() {
        // With the app's own package removed, the install source lookup fails. Both fields still
        // resolve to "none" instead of the call being rejected.
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());

        JSObject result = get();

        assertEquals("none", result.optString("installer"));
        assertEquals("none", result.optString("initiator"));
    }
}
