package com.qualevel.io.recovery;

import java.util.zip.CRC32C;
import java.util.zip.Checksum;

/**
 * CRC32C checksum utility using java.util.zip.CRC32C.
 */
public final class ChunkChecksum {

    private ChunkChecksum() {
        throw new AssertionError("Utility class");
    }

    /**
     * Computes a CRC32C checksum for a byte array; null or empty input yields 0.
     */
    public static int compute(byte[] data) {
        // Null and empty input both yield 0, so verify(null, 0) and verify(new byte[0], 0) are
        // both true.
        if (data == null || data.length == 0) {
            return 0;
        }
        Checksum crc = new CRC32C();
        crc.update(data, 0, data.length);
        // The cast keeps the 32-bit pattern, so checksums above 0x7FFFFFFF come back negative.
        return (int) crc.getValue();
    }

    /**
     * Verifies that the computed checksum of data matches an expected value.
     */
    public static boolean verify(byte[] data, int expectedChecksum) {
        return compute(data) == expectedChecksum;
    }
}
