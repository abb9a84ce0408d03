package com.qualevel.generation.cache;

import com.qualevel.api.PalettedContainerAccessor;
import com.qualevel.io.serial.DirectChunkSerializer;

import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2841;

/**
 * A block-state snapshot backed by a single byte array.
 *
 * <h3>Binary row schema (big-endian)</h3>
 * <pre>
 * offset  size     field
 *   0       4      int chunkX
 *   4       4      int chunkZ
 *   8       4      int status (hash code of the status object)
 *  12       4      int numSections           (N)
 *  16       4      int inhabitedTimeHigh
 *  20       4      int inhabitedTimeLow
 *  24       4      int minSectionY
 *  28       4      // reserved, always 0
 *
 * Section payloads follow immediately:
 *  Each section: the block-state container, then the biome container, each as
 *    byte bitsPerEntry
 *    if bitsPerEntry == 0:
 *      varInt singleValueId
 *      varInt 0
 *    else:
 *      varInt paletteSize
 *      varInt[paletteSize] paletteEntries
 *      varInt longsCount
 *      long[longsCount] packedIndices
 * </pre>
 *
 * <h3>Random access</h3>
 * A section-offset table kept beside the byte array lets
 * {@link #getBlockStateIndex} jump straight to a section's block-state data.
 */
public final class PackedChunk {

    /**
     * Holds the 32-byte header followed by every section's block-state and biome containers, all
     * written big-endian.
     */
    private final byte[] data;
    /**
     * One entry per section: the byte index in data where its block-state container starts. The
     * biome container follows it and has no offset of its own.
     */
    private final int[] sectionOffsets;

    private static final int OFF_CHUNK_X = 0;
    private static final int OFF_CHUNK_Z = 4;
    private static final int OFF_STATUS = 8;
    private static final int OFF_SECTION_CNT = 12;
    private static final int OFF_INHABITED = 16;
    private static final int OFF_MIN_SECTION = 24;
    private static final int HEADER_SIZE = 32;

    public PackedChunk(class_2818 chunk) {
        DirectChunkSerializer.SerializeBuffer buf = DirectChunkSerializer.acquire();
        // sectionOffsets are taken from buf.position() and then used as indices into data, so the
        // position has to start at 0 before the header is written.
        buf.reset();

        buf.writeInt(chunk.method_12004().field_9181);
        buf.writeInt(chunk.method_12004().field_9180);
        buf.writeInt(class_2806.field_12803.hashCode());
        class_2826[] sections = chunk.method_12006();
        buf.writeInt(sections.length);
        // The long is written as two big-endian ints, filling both the inhabitedTimeHigh and
        // inhabitedTimeLow slots (offsets 16 and 20).
        buf.writeLong(chunk.method_12033());
        buf.writeInt(chunk.method_32891());
        // Pads the header to HEADER_SIZE (32), so the first section starts at offset 32.
        buf.writeInt(0);

        this.sectionOffsets = new int[sections.length];
        for (int i = 0; i < sections.length; i++) {
            sectionOffsets[i] = buf.position();
            writeSection(buf, sections[i].method_12265());
            writeSection(buf, (class_2841<?>) sections[i].method_38294());
        }

        this.data = buf.toByteArray();
    }

    /**
     * Random access into the packed data; cost grows linearly with the palette size.
     * Returns the palette index of the block state at the given local coordinates,
     * the single value id for a single-valued section, or -1 outside the stored sections.
     */
    public int getBlockStateIndex(int localX, int y, int localZ) {
        int minSection = readInt(OFF_MIN_SECTION);
        // y >> 4 rounds toward negative infinity, so y = -1 gives section -1. With minSection = -4
        // that is index 3.
        int sectionIdx = (y >> 4) - minSection;
        if (sectionIdx < 0 || sectionIdx >= sectionOffsets.length) return -1;

        int offset = sectionOffsets[sectionIdx];
        int bitsPerBlock = data[offset] & 0xFF;

        if (bitsPerBlock == 0) {
            return readVarInt(offset + 1);
        }

        int pos = offset + 1;
        int paletteSize = readVarInt(pos);
        // Re-derives the byte count from the decoded value. This only works while the writer uses
        // the same minimal varint encoding.
        pos += varIntLength(paletteSize);
        // Skip palette entries to reach the long array
        for (int i = 0; i < paletteSize; i++) {
            int entryId = readVarInt(pos);
            pos += varIntLength(entryId);
        }
        int longsCount = readVarInt(pos);
        pos += varIntLength(longsCount);

        // y-major, then z, then x, within 16×16×16. For example, (x=1, y=2, z=3) gives 2*256 +
        // 3*16 + 1 = 561. The & 15 also wraps negative y into 0..15.
        int localIdx = (y & 15) * 256 + (localZ & 15) * 16 + (localX & 15);
        // Entries never span two longs. For example, with 5 bits there are 12 per long, and the
        // top 4 bits of each long are unused.
        int entriesPerLong = 64 / bitsPerBlock;
        int longIdx = localIdx / entriesPerLong;
        int bitOffset = (localIdx % entriesPerLong) * bitsPerBlock;

        // For example, with 5 bits, localIdx 4095 falls in long 341 at bit offset 15.
        long packed = readLong(pos + longIdx * 8);
        return (int) ((packed >>> bitOffset) & ((1L << bitsPerBlock) - 1));
    }

    public int getChunkX() {
        return readInt(OFF_CHUNK_X);
    }

    public int getChunkZ() {
        return readInt(OFF_CHUNK_Z);
    }

    public int getStatusOrdinal() {
        return readInt(OFF_STATUS);
    }

    public int getSectionCount() {
        return readInt(OFF_SECTION_CNT);
    }

    public int memoryFootprint() {
        // Array bytes, plus 4 per section offset, plus a fixed 16.
        return data.length + sectionOffsets.length * 4 + 16;
    }

    private void writeSection(DirectChunkSerializer.SerializeBuffer buf, class_2841<?> container) {
        PalettedContainerAccessor accessor = (PalettedContainerAccessor) (Object) container;

        int bitsPerEntry = accessor.getBitsPerEntry();
        buf.writeByte(bitsPerEntry);

        if (bitsPerEntry == 0) {
            buf.writeVarInt(accessor.getSingleValueId());
            buf.writeVarInt(0);
        } else {
            int paletteSize = accessor.getPaletteSize();
            buf.writeVarInt(paletteSize);
            for (int i = 0; i < paletteSize; i++) {
                buf.writeVarInt(accessor.getPaletteEntry(i));
            }
            long[] rawData = accessor.getRawData();
            buf.writeVarInt(rawData.length);
            for (long raw : rawData) {
                buf.writeLong(raw);
            }
        }
    }

    private int readInt(int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) |
                ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    private long readLong(int offset) {
        // The low half is masked so that its sign bit cannot spread into the high 32 bits.
        return ((long) readInt(offset) << 32) | (readInt(offset + 4) & 0xFFFFFFFFL);
    }

    private int readVarInt(int offset) {
        int value = 0;
        int position = 0;
        byte currentByte;
        do {
            currentByte = data[offset++];
            value |= (currentByte & 0x7F) << position;
            position += 7;
            if (position >= 32) throw new RuntimeException("VarInt is too big");
        } while ((currentByte & 0x80) != 0);
        return value;
    }

    private int varIntLength(int value) {
        for (int i = 1; i < 5; i++) {
            // Returns the smallest i with value < 2^(7i). Negative values always need 5 bytes.
            if ((value & (-1 << (i * 7))) == 0) return i;
        }
        return 5;
    }
}
