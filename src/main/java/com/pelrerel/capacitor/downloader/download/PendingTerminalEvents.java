package com.pelrerel.capacitor.downloader.download;

/**
 * Terminal download events waiting to be delivered. Its caller hands in the {@link Warnings}
 * that the download state stores report through.
 */
public final class PendingTerminalEvents {
    private PendingTerminalEvents() {}

    /** Receives non-fatal problems found while reading stored download state. */
    public interface Warnings {
        void warn(String message);
    }
}
