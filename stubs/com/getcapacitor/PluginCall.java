// Stand-in for Capacitor's Android runtime (com.getcapacitor): one call of a plugin method with
// its data. The host reads back what it resolved or rejected.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {
    private final JSObject data;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile JSObject resolved;
    private volatile String rejectMessage;
    private volatile String rejectCode;
    private volatile Exception rejectException;

    public PluginCall(JSObject data) {
        this.data = data != null ? data : new JSObject();
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public JSArray getArray(String key) {
        Object value = data.opt(key);
        if (!(value instanceof JSONArray)) return null;
        try {
            return new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * The result is stored and the latch opened for the host to read. Capacitor's PluginCall
     * instead sends the result back to the WebView's JavaScript.
     */
    public void resolve(JSObject result) {
        resolved = result;
        done.countDown();
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, Exception exception) {
        reject(message, null, exception);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, String code, Exception exception) {
        rejectMessage = message;
        rejectCode = code;
        rejectException = exception;
        done.countDown();
    }

    // Host side: what the call answered.

    public boolean isDone() {
        return done.getCount() == 0;
    }

    public boolean await(long timeoutMs) throws InterruptedException {
        return done.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The resolved data, or null while unanswered or when rejected. */
    public JSObject getResolved() {
        return resolved;
    }

    public String getRejectMessage() {
        return rejectMessage;
    }

    public String getRejectCode() {
        return rejectCode;
    }

    public Exception getRejectException() {
        return rejectException;
    }
}
