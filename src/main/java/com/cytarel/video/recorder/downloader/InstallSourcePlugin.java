/*
 * Reports to the web layer which package installed this app and which package started the install,
 * as "installer" and "initiator" strings. get picks the platform API by SDK level and passes every
 * name through orNone. It resolves with "none" values rather than rejecting when a name is absent
 * or the lookup throws.
 */
package com.cytarel.video.recorder.downloader;

import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "InstallSource")
public class InstallSourcePlugin extends Plugin {

  private static final String TAG = "InstallSource";
  private static final String NONE = "none";

  @PluginMethod
  public void get(PluginCall call) {
    String installer = NONE;
    String initiator = NONE;
    try {
      final PackageManager pm = getContext().getPackageManager();
      final String packageName = getContext().getPackageName();
      // getInstallSourceInfo exists from API 30 (R) on; older devices use the deprecated
      // single-installer call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        final InstallSourceInfo info = pm.getInstallSourceInfo(packageName);
        installer = orNone(info.getInstallingPackageName());
        initiator = orNone(info.getInitiatingPackageName());
      } else {
        @SuppressWarnings("deprecation")
        final String legacy = legacyInstaller(pm, packageName);
        installer = orNone(legacy);
        // The older API gives only one name, so initiator repeats installer.
        initiator = installer;
      }
    } catch (Exception e) {
      // Resetting both discards any value set before the throw, so the call still resolves with a
      // consistent "none" pair.
      Log.w(TAG, "Install source unavailable", e);
      initiator = NONE;
      installer = NONE;
    }
    final JSObject result = new JSObject();
    result.put("installer", installer);
    result.put("initiator", initiator);
    call.resolve(result);
  }

  @SuppressWarnings("deprecation")
  private static String legacyInstaller(PackageManager pm, String packageName) {
    return pm.getInstallerPackageName(packageName);
  }

  private static String orNone(String value) {
    // Both null and "" map to "none", so callers never see an empty name.
    return value == null || value.isEmpty() ? NONE : value;
  }
}
