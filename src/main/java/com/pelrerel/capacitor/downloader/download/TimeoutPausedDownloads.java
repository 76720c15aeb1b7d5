/*
 * Keeps the set of download ids paused by a timeout across restarts. addAll merges ids into the
 * stored string, and drain hands them back once and clears them. Each operation reloads and
 * rewrites the string under one lock, so concurrent calls on the same instance don't lose each
 * other's updates.
 */
package com.pelrerel.capacitor.downloader.download;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Durable set of timeout-paused download ids, persisted as a comma-joined
 * string. Unreadable entries are skipped and counted, never thrown.
 */
public final class TimeoutPausedDownloads {

    private final StringStore store;
    private final Object lock = new Object();
    private final PendingTerminalEvents.Warnings warnings;

    public TimeoutPausedDownloads(StringStore store, PendingTerminalEvents.Warnings warnings) {
        this.store = store;
        this.warnings = warnings;
    }

    public void addAll(Set<Long> ids) {
        // An empty set returns before the store is touched.
        if (ids.isEmpty()) return;
        synchronized (lock) {
            Set<Long> current = load();
            current.addAll(ids);
            save(current);
        }
    }

    /**
     * Returns the marked ids and clears the store.
     */
    public Set<Long> drain() {
        synchronized (lock) {
            Set<Long> current = load();
            // When nothing readable is stored, the store is left as it is.
            if (!current.isEmpty()) store.write(null);
            return current;
        }
    }

    private Set<Long> load() {
        Set<Long> ids = new LinkedHashSet<>();
        String raw = store.read();
        if (raw == null || raw.isEmpty()) return ids;
        int corrupted = 0;
        // Example: "12, x,,34" yields {12, 34}. The blank token is skipped silently, and "x"
        // counts as one unreadable entry.
        for (String token : raw.split(",")) {
            token = token.trim();
            if (token.isEmpty()) continue;
            try {
                ids.add(Long.parseLong(token));
            } catch (NumberFormatException ignore) {
                corrupted++;
            }
        }
        if (corrupted > 0) {
            warnings.warn("Skipped " + corrupted + " unreadable timeout-paused download id(s)");
        }
        return ids;
    }

    private void save(Set<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            // LinkedHashSet keeps insertion order, so {12, 34} is written back as "12,34".
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        store.write(sb.toString());
    }
}
