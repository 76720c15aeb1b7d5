/*
 * Robolectric tests of the open call of ExternalBrowserPlugin, run through a real Capacitor
 * Bridge. Each test first registers fake browser activities with the shadow package manager
 * through installBrowser. It then calls open and checks either the package reported as "browser"
 * together with the intent that was started, or the reject code. setUp must run first, because
 * installBrowser writes to the package manager shadow it stores and open needs the plugin it
 * registers.
 */
package com.cytarel.video.recorder.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ExternalBrowserPluginTest {

    private Activity activity;
    private Bridge bridge;
    private ExternalBrowserPlugin plugin;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new Bridge(activity.getApplicationContext(), activity, new WebView(activity));
        plugin = bridge.registerPlugin(ExternalBrowserPlugin.class, new JSONObject());
        packages = shadowOf(activity.getPackageManager());
        // Started activities must resolve, as on a device.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    /** Installs an app with an activity that views urls of the given schemes. */
    private void installBrowser(String packageName, String... schemes) {
        // The activity is registered before its filter is attached. addActivityIfNotPresent keeps
        // a repeated package from adding a second activity.
        ComponentName component = new ComponentName(packageName, packageName + ".BrowserActivity");
        packages.addActivityIfNotPresent(component);
        // The filter matches a VIEW intent in the browsable and default categories for the listed
        // schemes only. Leaving a scheme out makes urls of that scheme unresolvable for this
        // package, and the browser_failed test relies on that.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
    }

    private PluginCall open(String url) {
        JSObject data = new JSObject();
        // A null url leaves the key out entirely, so the plugin sees a missing url. The returned
        // PluginCall is then read for its resolved data or its reject code.
        if (url != null) data.put("url", url);
        return bridge.call(plugin, "open", data);
    }

    @Test
    public void opensTheUrlPinnedToTheBrowser() {
        installBrowser("org.example.browser", "http", "https");

        PluginCall call = open("https://example.org/video?id=1");

        // The resolved "browser" value is the package the url went to. The started intent must be
        // pinned to that same package and carry the url unchanged, query included.
        assertEquals("org.example.browser", call.getResolved().optString("browser"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("org.example.browser", started.getPackage());
        assertEquals("https://example.org/video?id=1", started.getDataString());
    }

    @Test
    public void skipsTheSystemChooserAndThisApp() {
        // The package named android and this app's own package are passed over even though both
        // accept https. The remaining browser is chosen for an http url because it lists both
        // schemes.
        installBrowser("android", "https");
        installBrowser(activity.getPackageName(), "https");
        installBrowser("org.example.second", "https", "http");

        assertEquals("org.example.second", open("http://example.org/").getResolved().optString("browser"));
    }

    @Test
    public void rejectsWhenNoOtherBrowserIsLeft() {
        installBrowser(activity.getPackageName(), "https");

        PluginCall call = open("https://example.org/");

        assertEquals("no_browser", call.getRejectCode());
        // A rejection starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rejectsUrlsThatAreNotHttpOrHttps() {
        installBrowser("org.example.browser", "https");
        for (String url : new String[] {null, "ftp://example.org/file", "example.org/page", "javascript:alert(1)"}) {
            // String.valueOf names the failing input in the assertion message, and gives "null"
            // for the missing url.
            assertEquals(String.valueOf(url), "invalid_url", open(url).getRejectCode());
        }
    }

    @Test
    public void rejectsWhenTheBrowserCannotOpenTheUrl() {
        // Found by the https probe, but it has no activity for http urls.
        installBrowser("org.example.httpsonly", "https");

        PluginCall call = open("http://example.org/");

        // The open is still attempted, and its failure is reported as browser_failed rather than
        // no_browser.
        assertEquals("browser_failed", call.getRejectCode());
    }
}
