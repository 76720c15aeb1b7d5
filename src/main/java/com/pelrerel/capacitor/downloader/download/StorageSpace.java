package com.pelrerel.capacitor.downloader.download;

/**
 * Pure storage arithmetic for the insufficient-storage preflight.
 */
public final class StorageSpace {

    private StorageSpace() {}

    /**
     * Safety headroom kept free after a save: 64 MiB.
     */
    static final long SAVE_HEADROOM_BYTES = 64L * 1024 * 1024;

    /**
     * True when a body of {@code fileBytes} can be saved while keeping
     * {@link #SAVE_HEADROOM_BYTES} free on the target volume.
     * "Unknown" answers (negative free space, empty body) always pass.
     */
    public static boolean hasRoomToSave(long fileBytes, long usableBytes) {
        if (usableBytes < 0 || fileBytes <= 0) return true;
        // With less than 64 MiB usable, no positive size fits. For example, 100 MiB usable and a
        // 40 MiB body leave 36 MiB after headroom, so the result is false.
        return usableBytes - SAVE_HEADROOM_BYTES >= fileBytes;
    }
}
