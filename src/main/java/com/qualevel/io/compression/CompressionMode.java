package com.qualevel.io.compression;

/**
 * Enumeration of compression modes used for chunk sections.
 */
public enum CompressionMode {

    /** No compression — data stored raw. */
    RAW((byte) 0x00),

    /** Run-length encoding — ideal for uniform blocks (air, stone, etc). */
    RLE((byte) 0x01),

    /** LZ4 block compression — fast, low CPU cost. */
    LZ4((byte) 0x02),

    /** Zstandard — balanced speed/ratio. */
    ZSTD((byte) 0x03),

    /** Zstandard with trained dictionary — best ratio for similar chunks. */
    ZSTD_DICT((byte) 0x04);

    private final byte id;

    CompressionMode(byte id) {
        this.id = id;
    }

    public byte id() {
        return id;
    }

    /**
     * These cases must match the ids given to the constants above. Any other byte throws
     * IllegalArgumentException.
     */
    public static CompressionMode fromId(byte id) {
        return switch (id) {
            case 0x00 -> RAW;
            case 0x01 -> RLE;
            case 0x02 -> LZ4;
            case 0x03 -> ZSTD;
            case 0x04 -> ZSTD_DICT;
            default -> throw new IllegalArgumentException("Unknown compression mode: " + id);
        };
    }
}
