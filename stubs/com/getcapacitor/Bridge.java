// Stand-in for Capacitor's Android runtime (com.getcapacitor): the host's bridge between the
// WebView and the plugins. It creates plugins over a context, an activity and a WebView, runs
// their @PluginMethod methods by name, keeps the events they send, and switches what the app's
// local server serves (a directory or an assets path), reloading the app URL each time.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

public class Bridge {
    /** The URL the app's local server answers on. */
    public static final String DEFAULT_APP_URL = "https://localhost/";

    /** One event sent by a plugin's notifyListeners. */
    public static final class Event {
        public final String pluginName;
        public final String eventName;
        public final JSObject data;

        Event(String pluginName, String eventName, JSObject data) {
            this.pluginName = pluginName;
            this.eventName = eventName;
            this.data = data;
        }

        @Override
        public String toString() {
            return pluginName + "." + eventName + " " + data;
        }
    }

    private final Context context;
    private final Activity activity;
    private final WebView webView;
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private volatile String serverBasePath;
    private volatile String serverAssetPath = "public";

    public Bridge(Context context, Activity activity, WebView webView) {
        this.context = context;
        this.activity = activity;
        this.webView = webView;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getAppUrl() {
        return DEFAULT_APP_URL;
    }

    /** Serves the app from a directory on disk and reloads the app URL. */
    public void setServerBasePath(String path) {
        serverBasePath = path;
        reload();
    }

    /** Serves the app from a path inside the APK's assets and reloads the app URL. */
    public void setServerAssetPath(String path) {
        serverBasePath = null;
        serverAssetPath = path;
        reload();
    }

    /** The directory being served, or null while the app is served from its assets. */
    public String getServerBasePath() {
        return serverBasePath;
    }

    public String getServerAssetPath() {
        return serverAssetPath;
    }

    private void reload() {
        if (webView != null) {
            webView.post(() -> webView.loadUrl(getAppUrl()));
        }
    }

    /** Creates the plugin over this bridge with its native config, then calls load(). */
    public <T extends Plugin> T registerPlugin(Class<T> pluginClass, JSONObject config) {
        try {
            T plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.attach(this, new PluginConfig(config));
            plugin.load();
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), e);
        }
    }

    /** Runs the plugin's @PluginMethod of that name on the data; read the answer from the call. */
    public PluginCall call(Plugin plugin, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    method.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause().getMessage()), (Exception) null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return call;
            }
        }
        throw new IllegalArgumentException("no @PluginMethod " + methodName + " on " + plugin.getPluginName());
    }

    void recordEvent(String pluginName, String eventName, JSObject data) {
        events.add(new Event(pluginName, eventName, data));
    }

    /** Every event the plugins sent, oldest first. */
    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
