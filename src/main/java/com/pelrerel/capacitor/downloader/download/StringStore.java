package com.pelrerel.capacitor.downloader.download;

/**
 * A durable single-string store.
 */
public interface StringStore {
    /**
     * Returns null when nothing is stored, and callers treat that as empty.
     */
    String read();
    /** Writes the value, or clears the key when null. */
    void write(String value);
}
