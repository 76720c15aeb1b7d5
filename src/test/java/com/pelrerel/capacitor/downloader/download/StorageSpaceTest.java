/*
 * Checks StorageSpace.hasRoomToSave at its edges. A save fits only while the bytes to save plus 64
 * MiB of headroom stay within the free bytes, and -1 free space or 0 bytes to save passes.
 */
package com.pelrerel.capacitor.downloader.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StorageSpaceTest {
    private static final long MIB = 1024L * 1024;

    @Test
    public void keeps64MibHeadroomAndPassesUnknowns() {
        assertTrue(StorageSpace.hasRoomToSave(36 * MIB, 100 * MIB));
        assertFalse(StorageSpace.hasRoomToSave(36 * MIB + 1, 100 * MIB));
        assertFalse(StorageSpace.hasRoomToSave(1, 63 * MIB));
        assertTrue(StorageSpace.hasRoomToSave(40 * MIB, -1));
        assertTrue(StorageSpace.hasRoomToSave(0, 10));
    }
}
