/*
 * Lets the web layer open an http or https URL in an installed browser app instead of this app.
 * open checks the url argument and asks browserPackage for a target package. It then starts a VIEW
 * intent pinned to that package and resolves with the package name. Each failure rejects with its
 * own code. browserPackage probes with a fixed https URL, trying the default resolution first and
 * then the full list of matching activities, and filters candidates through isUsable.
 */
package com.cytarel.video.recorder.downloader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ExternalBrowser")
public class ExternalBrowserPlugin extends Plugin {

  // Generic https URL used to find out which apps act as web browsers.
  private static final Uri BROWSER_PROBE = Uri.parse("https://example.com/");

  @PluginMethod
  public void open(PluginCall call) {
    final String target = call.getString("url");
    // A string with no scheme, such as "example.com/clip", parses to a Uri whose scheme is null,
    // so the check below rejects it as invalid_url.
    final Uri uri = target == null ? null : Uri.parse(target);
    if (uri == null
        || !("https".equalsIgnoreCase(uri.getScheme())
            || "http".equalsIgnoreCase(uri.getScheme()))) {
      call.reject("Must provide an http(s) url", "invalid_url");
      return;
    }
    final String packageName = browserPackage();
    if (packageName == null) {
      call.reject("No web browser installed", "no_browser");
      return;
    }
    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // Uses the same action and category as the probe in browserPackage, so the chosen package is
    // one that matched this kind of intent.
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    // Pin the chosen external browser package.
    intent.setPackage(packageName);
    try {
      // Throws ActivityNotFoundException if the pinned package has no activity accepting this
      // particular uri.
      getActivity().startActivity(intent);
    } catch (ActivityNotFoundException e) {
      call.reject("Browser could not open the url", "browser_failed", e);
      return;
    }
    final JSObject result = new JSObject();
    result.put("browser", packageName);
    call.resolve(result);
  }

  // Default browser first, then the first other browser that isn't this app.
  private String browserPackage() {
    final PackageManager pm = getContext().getPackageManager();
    final String own = getContext().getPackageName();
    final Intent probe = new Intent(Intent.ACTION_VIEW, BROWSER_PROBE);
    probe.addCategory(Intent.CATEGORY_BROWSABLE);
    // With no default browser set, this can resolve to the system chooser, whose package "android"
    // isUsable rejects, sending control to the loop.
    final ResolveInfo resolved = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
    if (resolved != null
        && resolved.activityInfo != null
        && isUsable(resolved.activityInfo.packageName, own)) {
      return resolved.activityInfo.packageName;
    }
    // Otherwise fall back to any other matching browser.
    for (final ResolveInfo info : pm.queryIntentActivities(probe, PackageManager.MATCH_ALL)) {
      final String packageName =
          info.activityInfo == null ? null : info.activityInfo.packageName;
      if (isUsable(packageName, own)) {
        return packageName;
      }
    }
    return null;
  }

  /**
   * Rejecting the own package keeps this app from being handed its own URL.
   */
  private static boolean isUsable(String packageName, String own) {
    return packageName != null
        && !packageName.isEmpty()
        && !"android".equals(packageName)
        && !packageName.equals(own);
  }
}
