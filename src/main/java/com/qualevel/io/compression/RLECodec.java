package com.qualevel.io.compression;

import java.io.ByteArrayOutputStream;

/**
 * Run-Length Encoding codec for uniform chunk sections.
 * <p>
 * Ideal for sections dominated by a single block type (e.g., underground
 * sections full of stone, or sky sections full of air).
 * </p>
 *
 * <h3>Format</h3>
 * <pre>
 * [run_length:1 byte] [value:1 byte] ...
 * </pre>
 */
public final class RLECodec {

    /**
     * Each run length is stored in one byte, so 600 identical bytes encode as (255,v) (255,v)
     * (90,v), which is 6 bytes.
     */
    private static final int MAX_RUN_LENGTH = 255; // fits in one byte

    private RLECodec() {
    }

    /**
     * Compress data using run-length encoding.
     *
     * @param data the uncompressed data
     * @return compressed data
     */
    public static byte[] encode(byte[] data) {
        if (data.length == 0)
            return new byte[0];

        // Worst case: every byte is its own run → 2x size
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);

        int i = 0;
        while (i < data.length) {
            byte current = data[i];
            int runLength = 1;

            while (i + runLength < data.length
                    && data[i + runLength] == current
                    && runLength < MAX_RUN_LENGTH) {
                runLength++;
            }

            out.write(runLength & 0xFF);
            out.write(current & 0xFF);
            i += runLength;
        }

        return out.toByteArray();
    }

    /**
     * Decompress run-length encoded data.
     *
     * @param encoded  the compressed data
     * @param expectedLength expected decompressed size
     * @return decompressed data
     */
    public static byte[] decode(byte[] encoded, int expectedLength) {
        byte[] result = new byte[expectedLength];
        int srcPos = 0;
        int dstPos = 0;

        // Each pair needs two bytes, so a single trailing byte is ignored. Runs are clamped to
        // expectedLength, and any part of the output that is never written stays zero.
        while (srcPos < encoded.length - 1 && dstPos < expectedLength) {
            int runLength = encoded[srcPos++] & 0xFF;
            byte value = encoded[srcPos++];

            int end = Math.min(dstPos + runLength, expectedLength);
            while (dstPos < end) {
                result[dstPos++] = value;
            }
        }

        return result;
    }
}
