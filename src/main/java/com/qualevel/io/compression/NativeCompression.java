package com.qualevel.io.compression;

import com.qualevel.memory.compression.RleCodec;
import com.github.luben.zstd.Zstd;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compression engine for chunk data.
 *
 * <p>{@code ZSTD_DICT} is currently compressed and decompressed as plain
 * zstd at the requested level; no dictionary is applied.</p>
 */
public final class NativeCompression {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Compression");

    private NativeCompression() {}

    // ── Compress ─────────────────────────────────────────────────────────

    /**
     * Compress {@code data} using the specified {@link CompressionMode}.
     *
     * @param data  raw bytes to compress
     * @param mode  compression algorithm to apply
     * @param level zstd compression level (ignored for RAW, RLE, LZ4)
     * @return compressed bytes
     */
    public static byte[] compress(byte[] data, CompressionMode mode, int level) {
        // This switch expression has no default, so adding a CompressionMode constant will not
        // compile until a case is added here and in decompress.
        return switch (mode) {
            case RAW      -> data.clone();
            case RLE      -> RleCodec.INSTANCE.compress(data);
            // LZ4 output is really a zstd frame, so decompress must read it back with zstd, as it
            // does.
            case LZ4      -> Zstd.compress(data, 1);           // zstd level 1 stands in for LZ4
            case ZSTD     -> Zstd.compress(data, level);
            // ZSTD_DICT produces plain zstd frames, the same as ZSTD at this level, and decompress
            // reads both the same way.
            case ZSTD_DICT -> Zstd.compress(data, level);
        };
    }

    // ── Decompress ───────────────────────────────────────────────────────

    /**
     * Decompress {@code compressed} data back to its original form.
     *
     * @param compressed   compressed bytes
     * @param originalSize expected original size in bytes
     * @param mode         compression mode used during compression
     * @return decompressed bytes
     */
    public static byte[] decompress(byte[] compressed, int originalSize, CompressionMode mode) {
        return switch (mode) {
            case RAW      -> compressed.clone();
            // RLE goes through RleCodec, not this package's RLECodec. Data must be decoded with
            // the codec that encoded it.
            case RLE      -> RleCodec.INSTANCE.decompress(compressed, originalSize);
            case LZ4      -> Zstd.decompress(compressed, originalSize);
            case ZSTD    -> Zstd.decompress(compressed, originalSize);
            case ZSTD_DICT -> Zstd.decompress(compressed, originalSize);
        };
    }

    /**
     * Decompress zstd data directly into a pre-allocated {@link ByteBuffer}.
     *
     * @param compressed   compressed data
     * @param decompressed pre-allocated direct ByteBuffer of correct capacity
     */
    public static void decompressDirect(ByteBuffer compressed, ByteBuffer decompressed) {
        // Zstd.decompress takes the destination buffer first and the source second.
        Zstd.decompress(decompressed, compressed);
    }
}
