package com.qualevel.io.arf;

import java.nio.ByteBuffer;

/**
 * ARF region file header structure.
 *
 * <p>Layout:
 * <pre>
 * │ magic:         long  │ 8
 * │ version:       int   │ 4
 * │ regionX:       int   │ 4
 * │ regionZ:       int   │ 4
 * │ chunkCount:    int   │ 4
 * │ dictId:        short │ 2 (dictionary ID, 0 = no dict)
 * │ reserved:      short │ 2
 * │ checksum:      int   │ 4
 * │                      → 32 bytes total
 * │ offset_table: long[] │ 1024 slots × 8 bytes each (see below)
 *
 * offset_table (per chunk):
 *   bits 0-39:  data offset from start of file (40-bit)
 *   bits 40-63: data size (bytes, 24-bit)
 *   (value 0 = chunk not present)
 *
 * data region:
 *   Variable-length chunk blobs, concatenated.
 * </pre>
 *
 * <p>Total header size: 32 + (1024 × 8) = 8224 bytes.
 */
public final class ARFHeader {

    /** Magic number identifying an ARF file. */
    public static final long MAGIC = 4707471431255412224L;

    /** Current format version. */
    public static final int VERSION = 1;

    /** Size in bytes of the fixed header fields (excluding the offset table). */
    public static final int HEADER_SIZE = 32;

    /** Number of chunk slots per region (32 × 32). */
    public static final int OFFSET_TABLE_ENTRIES = 1024;

    /** Bytes per offset table entry. */
    public static final int OFFSET_TABLE_ENTRY_SIZE = 8;

    /** Total offset table size. */
    public static final int OFFSET_TABLE_SIZE = OFFSET_TABLE_ENTRIES * OFFSET_TABLE_ENTRY_SIZE;

    /** Offset of the data region from the start of the file. */
    public static final int DATA_START = HEADER_SIZE + OFFSET_TABLE_SIZE;

    // -- Header field offsets (relative to start of file) -------------------------

    public static final int MAGIC_OFFSET       = 0;
    /**
     * Fields follow the layout above; the reserved short at 26 has no constant.
     */
    public static final int VERSION_OFFSET     = 8;
    public static final int REGION_X_OFFSET    = 12;
    public static final int REGION_Z_OFFSET    = 16;
    public static final int CHUNK_COUNT_OFFSET = 20;
    public static final int DICT_ID_OFFSET     = 24;
    public static final int CHECKSUM_OFFSET    = 28;

    private ARFHeader() {}

    /**
     * Absolute puts leave the buffer position alone and use the buffer's byte order, so the caller
     * sets it. Checksum and reserved bytes are not written.
     */
    public static void writeHeader(ByteBuffer seg, int regionX, int regionZ,
                                     int chunkCount, short dictId) {
        seg.putLong(MAGIC_OFFSET, MAGIC);
        seg.putInt(VERSION_OFFSET, VERSION);
        seg.putInt(REGION_X_OFFSET, regionX);
        seg.putInt(REGION_Z_OFFSET, regionZ);
        seg.putInt(CHUNK_COUNT_OFFSET, chunkCount);
        seg.putShort(DICT_ID_OFFSET, dictId);
    }

    public static long readMagic(ByteBuffer seg) {
        return seg.getLong(MAGIC_OFFSET);
    }

    public static int readVersion(ByteBuffer seg) {
        return seg.getInt(VERSION_OFFSET);
    }

    public static int readRegionX(ByteBuffer seg) {
        return seg.getInt(REGION_X_OFFSET);
    }

    public static int readRegionZ(ByteBuffer seg) {
        return seg.getInt(REGION_Z_OFFSET);
    }

    public static int readChunkCount(ByteBuffer seg) {
        return seg.getInt(CHUNK_COUNT_OFFSET);
    }

    /**
     * Computes the linear index for a chunk within the region.
     * Region coordinates use (x & 31) + (z & 31) * 32.
     */
    public static int chunkSlotIndex(int localX, int localZ) {
        // Result is always 0-1023, e.g. (5, 3) gives 5 + 96 = 101 and (-1, -1) gives 31 + 992 =
        // 1023.
        return (localX & 31) + (localZ & 31) * 32;
    }

    /**
     * Gets the offset of an offset table entry for the given chunk slot.
     */
    public static int offsetTableEntryOffset(int slotIndex) {
        // Slot 101 gives 32 + 101 × 8 = 840; slot 1023 ends at 8224, where data starts.
        return HEADER_SIZE + slotIndex * OFFSET_TABLE_ENTRY_SIZE;
    }

    /**
     * Writes an offset table entry for a chunk.
     *
     * @param seg          the header buffer
     * @param slotIndex    linear chunk index (from {@link #chunkSlotIndex})
     * @param dataOffset   byte offset from the start of the file
     * @param dataSize     data size in bytes
     */
    public static void writeChunkOffset(ByteBuffer seg, int slotIndex,
                                          long dataOffset, int dataSize) {
        // Pack: bits 0-39 = offset, bits 40-63 = size
        long packed = (dataOffset & 0xFFFFFFFFFFL) | ((long) (dataSize & 0xFFFFFF) << 40);
        // Offsets above 2^40 - 1 and sizes above 16,777,215 lose their high bits. E.g. offset 8224
        // (0x2020) with size 100 packs to 0x0000640000002020.
        int tableOffset = offsetTableEntryOffset(slotIndex);
        seg.putLong(tableOffset, packed);
    }

    /**
     * Reads the data offset for a chunk slot.
     *
     * @return the byte offset from the start of the file, or 0 if not present
     */
    public static long readChunkDataOffset(ByteBuffer seg, int slotIndex) {
        int tableOffset = offsetTableEntryOffset(slotIndex);
        long packed = seg.getLong(tableOffset);
        return packed & 0xFFFFFFFFFFL; // low 40 bits
    }

    /**
     * Reads the data size for a chunk slot.
     */
    public static int readChunkDataSize(ByteBuffer seg, int slotIndex) {
        int tableOffset = offsetTableEntryOffset(slotIndex);
        long packed = seg.getLong(tableOffset);
        // The mask after the signed shift drops sign bits copied down from bit 63, so the result
        // is never negative.
        return (int) ((packed >> 40) & 0xFFFFFFL); // bits 40-63
    }
}
