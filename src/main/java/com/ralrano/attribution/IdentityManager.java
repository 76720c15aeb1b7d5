package com.ralrano.attribution;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Manages pseudonymous install_id for attribution tracking.
 * Stored in SharedPreferences.
 */
public class IdentityManager {

    private static final String PREFS_NAME = "ralrano_attribution";
    private static final String KEY_INSTALL_ID = "ralrano_attribution_install_id";

    private final SharedPreferences prefs;
    private String installId;

    public IdentityManager(Context context) {
        // NEVER use MODE_WORLD_READABLE/MODE_WORLD_WRITEABLE - security vulnerability
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored ID is read once here. Later reads use the field.
        this.installId = prefs.getString(KEY_INSTALL_ID, null);
    }

    /**
     * Get or create pseudonymous install ID.
     */
    public synchronized String getInstallId() {
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            // apply() writes asynchronously. The in-memory value is returned at once.
            prefs.edit().putString(KEY_INSTALL_ID, installId).apply();
        }
        return installId;
    }

    /**
     * Reset install ID.
     */
    public synchronized void reset() {
        // The next getInstallId() call creates and stores a new UUID.
        installId = null;
        prefs.edit().remove(KEY_INSTALL_ID).apply();
    }
}
