// Stand-in for Capacitor's Android runtime (com.getcapacitor): a JSONArray as handed to plugins.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
    public JSArray(String json) throws JSONException {
        super(json);
    }
}
