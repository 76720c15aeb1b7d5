// Stand-in for Capacitor's Android runtime (com.getcapacitor): a plugin's native config, the
// plugin's object under "plugins" in capacitor.config.json.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginConfig {
    private final JSONObject config;

    public PluginConfig(JSONObject config) {
        this.config = config != null ? config : new JSONObject();
    }

    /** The string value of the key, or null when it is absent or not a string. */
    public String getString(String key) {
        Object value = config.opt(key);
        return value instanceof String ? (String) value : null;
    }
}
