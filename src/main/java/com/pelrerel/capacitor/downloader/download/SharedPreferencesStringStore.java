/*
 * Keeps one string per key in a single private SharedPreferences file and writes each change
 * synchronously.
 */
package com.pelrerel.capacitor.downloader.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class SharedPreferencesStringStore implements StringStore {
    private static final String TAG = "CpdStringStore";
    private static final String PREFS_NAME = "cpd_download_state";

    private final SharedPreferences prefs;
    private final String key;

    public SharedPreferencesStringStore(Context context, String key) {
        Context appContext = context.getApplicationContext();
        // The application context avoids holding an Activity. Every store shares this one file and
        // is told apart by key.
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.key = key;
    }

    @Override
    public String read() {
        // Returns null when the key was never written or was cleared by write(null).
        return prefs.getString(key, null);
    }

    @Override
    public void write(String value) {
        SharedPreferences.Editor e = prefs.edit();
        if (value == null) {
            e.remove(key);
        } else {
            e.putString(key, value);
        }
        // commit() finishes the disk write before returning, so it blocks the caller. A false
        // result is only logged, and the caller is not told.
        boolean committed = e.commit();
        if (!committed) {
            Log.e(TAG, "Failed to persist " + key + " (commit() returned false)");
        }
    }
}
