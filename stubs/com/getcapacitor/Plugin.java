// Stand-in for Capacitor's Android runtime (com.getcapacitor): the base class of a plugin. The
// host (Bridge.registerPlugin) hands it its bridge and config, then calls load().
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import com.getcapacitor.annotation.CapacitorPlugin;

public class Plugin {
    private Bridge pluginBridge;
    private PluginConfig pluginConfig;

    void attach(Bridge bridge, PluginConfig config) {
        this.pluginBridge = bridge;
        this.pluginConfig = config;
    }

    /** Called once by the host after the plugin was created. */
    public void load() {}

    public Bridge getBridge() {
        return pluginBridge;
    }

    public Context getContext() {
        return pluginBridge.getContext();
    }

    public Activity getActivity() {
        return pluginBridge.getActivity();
    }

    public PluginConfig getConfig() {
        return pluginConfig;
    }

    /** The name given by @CapacitorPlugin, else the class name. */
    public String getPluginName() {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        return annotation != null && !annotation.name().isEmpty()
            ? annotation.name()
            : getClass().getSimpleName();
    }

    /** Sends an event to the app's JavaScript listeners; the host keeps each one. */
    protected void notifyListeners(String eventName, JSObject data) {
        pluginBridge.recordEvent(getPluginName(), eventName, data);
    }
}
