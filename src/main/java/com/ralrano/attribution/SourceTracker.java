package com.ralrano.attribution;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Tracks the attribution source of the install.
 *
 * <p>It captures the FIRST-touch source from the install referrer params: the advertising
 * click-id present (TikTok ttclid / Google gclid / gbraid / wbraid / Facebook fbclid) or
 * utm_source, and persists it.
 *
 * <p>First-touch semantics: a value already stored is NEVER overwritten.
 *
 * <p>Persistence: SharedPreferences with the ralrano.attribution.source.* keys.
 */
public class SourceTracker {

    private static final String PREFS_NAME = "ralrano_attribution";
    private static final String PREFIX = "ralrano.attribution.source";

    /** Keys kept from the install referrer params. */
    private static final String[] TRACKED_KEYS = {
            "ttclid", "gclid", "gbraid", "wbraid", "fbclid", "utm_source",
    };

    private static final String KEY_CAPTURED_AT = PREFIX + ".capturedAt";

    private final SharedPreferences prefs;

    public SourceTracker(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Records the install referrer params. Only stores the values of the tracked keys
     * that are not already stored (never overwrites).
     */
    public void recordParams(Map<String, String> params) {
        if (params == null || params.isEmpty()) return;
        SharedPreferences.Editor edit = prefs.edit();
        boolean touched = false;
        for (String key : TRACKED_KEYS) {
            String value = params.get(key);
            if (value == null || value.isEmpty()) continue;
            String storage = PREFIX + "." + key;
            // Each key is first-touch on its own, so a later call can still add a key not yet
            // stored, and keys may come from different calls.
            if (prefs.contains(storage)) continue; // first value wins
            edit.putString(storage, value);
            touched = true;
        }
        // The capture time marks the first call that stored any key; later additions of other keys
        // keep the original time.
        if (touched && !prefs.contains(KEY_CAPTURED_AT)) {
            edit.putString(KEY_CAPTURED_AT, nowIso());
        }
        // apply() writes asynchronously, and it runs even when nothing changed.
        edit.apply();
    }

    /** Resets the stored attribution. */
    public void clear() {
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : TRACKED_KEYS) {
            edit.remove(PREFIX + "." + key);
        }
        edit.remove(KEY_CAPTURED_AT);
        edit.apply();
    }

    /**
     * Current snapshot of the source.
     *
     * <p>The {@code source} field is a bucket derived from the click-id present or utm_source;
     * {@code capturedAt} is null for the organic bucket.
     */
    public Snapshot currentSource() {
        String ttclid = prefs.getString(PREFIX + ".ttclid", null);
        String gclid = prefs.getString(PREFIX + ".gclid", null);
        String gbraid = prefs.getString(PREFIX + ".gbraid", null);
        String wbraid = prefs.getString(PREFIX + ".wbraid", null);
        String fbclid = prefs.getString(PREFIX + ".fbclid", null);
        String utmSource = prefs.getString(PREFIX + ".utm_source", null);
        // Locale.ROOT keeps the lowercasing the same on every device locale.
        String utmLower = utmSource == null ? null : utmSource.toLowerCase(Locale.ROOT);

        boolean hasTikTok = nonEmpty(ttclid);

        String source;
        // The order sets precedence: ttclid beats Google ids, which beat fbclid. For example,
        // gclid plus fbclid gives "google", and utm_source "GoogleAds" gives "google" when no
        // ttclid is stored.
        if (hasTikTok) {
            source = "tiktok";
        } else if (nonEmpty(gclid) || nonEmpty(gbraid) || nonEmpty(wbraid)
                || (utmLower != null && utmLower.startsWith("google"))) {
            source = "google";
        } else if (nonEmpty(fbclid)) {
            source = "facebook";
        } else if (nonEmpty(utmSource)) {
            source = "other";
        } else {
            source = "organic";
        }

        String capturedAt = prefs.getString(KEY_CAPTURED_AT, null);
        // The capture time is dropped for organic, so an organic snapshot never carries it.
        return new Snapshot(source, hasTikTok, "organic".equals(source) ? null : capturedAt);
    }

    private static boolean nonEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    private static String nowIso() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Output is UTC with
        // milliseconds, shaped like yyyy-MM-ddTHH:mm:ss.SSSZ.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }

    /** Immutable snapshot of the source. */
    public static final class Snapshot {
        public final String source;
        public final boolean hasTikTokClickId;
        public final String capturedAt;

        Snapshot(String source, boolean hasTikTokClickId, String capturedAt) {
            this.source = source;
            this.hasTikTokClickId = hasTikTokClickId;
            this.capturedAt = capturedAt;
        }
    }
}
