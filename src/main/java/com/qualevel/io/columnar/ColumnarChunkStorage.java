package com.qualevel.io.columnar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Separates chunk data into columns for selective access.
 *
 * <h3>Problem</h3>
 * <p>A chunk contains several logical data types interleaved in the NBT:
 * <ul>
 *   <li>Block data (per section)</li>
 *   <li>Biome data (per section)</li>
 *   <li>Sky light (2048 bytes per section)</li>
 *   <li>Block light (2048 bytes per section)</li>
 *   <li>Heightmaps and entities</li>
 * </ul>
 *
 * <p>Callers that only need biome data (biome sampling, structure placement)
 * should not have to decode the full chunk to get it.
 *
 * <h3>Solution: Columnar Layout</h3>
 * <pre>
 * Standard NBT layout:
 *   [Sections: {Y, Blocks, Biomes, BlockLight, SkyLight} × N] [Heightmaps] [Entities]
 *
 * Columnar layout:
 *   [Header: magic, version, section_count, flags, column (offset, length) × 6]
 *   [Column 0: all Y levels' Block arrays]
 *   [Column 1: all Y levels' Biome arrays]
 *   [Column 2: all Y levels' SkyLight arrays]
 *   [Column 3: all Y levels' BlockLight arrays]
 *   [Column 4: Heightmaps]
 *   [Column 5: Entities]
 * </pre>
 *
 * <h3>Access Patterns</h3>
 * <ul>
 *   <li><b>Biome-only access</b>: reads only the biome column</li>
 *   <li><b>Block-only access</b>: skips light data entirely</li>
 *   <li><b>Full access</b>: decodes every column</li>
 * </ul>
 */
public final class ColumnarChunkStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Columnar");

    /** Magic bytes for columnar format */
    static final int MAGIC = 0x41544C43; // "ATLC"

    /** Current format version */
    static final short FORMAT_VERSION = 1;

    /** Fixed header: magic(4) + version(2) + section_count(2) + flags(4) = 12 bytes */
    static final int FIXED_HEADER_SIZE = 12;

    /** Number of columns */
    static final int COLUMN_COUNT = 6; // blocks, biomes, skyLight, blockLight, heightmaps, entities

    /** Column offset array: COLUMN_COUNT × (offset:4, length:4) = 48 bytes */
    static final int COLUMN_HEADER_SIZE = COLUMN_COUNT * 8;

    /** Total header size */
    static final int TOTAL_HEADER_SIZE = FIXED_HEADER_SIZE + COLUMN_HEADER_SIZE;

    // Section element sizes (Minecraft-specific)
    private static final int BLOCKS_PER_SECTION = 4096;      // 16×16×16
    private static final int BIOMES_PER_SECTION = 64;        // 4×4×4 (quart resolution)
    private static final int LIGHT_PER_SECTION = 2048;       // 4096 nibbles = 2048 bytes

    /** Stats */
    private final AtomicLong columnarEncodes = new AtomicLong(0);
    private final AtomicLong columnarDecodes = new AtomicLong(0);
    private final AtomicLong partialDecodes = new AtomicLong(0); // biome-only, etc.

    /**
     * Converts standard chunk section data into columnar format.
     *
     * @param sectionCount number of sections
     * @param blockData    per-section block arrays (may be null)
     * @param biomeData    per-section biome arrays (may be null)
     * @param skyLight     per-section sky light arrays (may be null)
     * @param blockLight   per-section block light arrays (may be null)
     * @param heightmaps   heightmap data (may be null)
     * @param entityData   entity data (may be null)
     * @return columnar-formatted byte array
     */
    public byte[] encode(int sectionCount,
                          byte[][] blockData, byte[][] biomeData,
                          byte[][] skyLight, byte[][] blockLight,
                          byte[] heightmaps, byte[] entityData) {

        // Calculate total size
        int blockTotal = totalLength(blockData, blockSectionSize(sectionCount));
        int biomeTotal = totalLength(biomeData, biomeSectionSize());
        int skyTotal = totalLength(skyLight, LIGHT_PER_SECTION);
        int blkLightTotal = totalLength(blockLight, LIGHT_PER_SECTION);
        int hmapTotal = heightmaps != null ? heightmaps.length : 0;
        int entityTotal = entityData != null ? entityData.length : 0;

        // Columns are packed back to back with no padding, so the output is exactly the 60-byte
        // header plus the summed input lengths, with a null section counted at full size when a
        // later section is present. For example, 24 full block sections of 8192 bytes give 196668
        // bytes in total.
        int totalDataSize = blockTotal + biomeTotal + skyTotal + blkLightTotal + hmapTotal + entityTotal;
        int outputSize = TOTAL_HEADER_SIZE + totalDataSize;

        // Little-endian order must match decodeFull and decodeColumn, which wrap the bytes with
        // the same order.
        ByteBuffer buf = ByteBuffer.allocate(outputSize).order(ByteOrder.LITTLE_ENDIAN);

        // Write fixed header
        buf.putInt(MAGIC);
        buf.putShort(FORMAT_VERSION);
        // The section count is stored in 16 bits and read back unsigned, so only counts from 0 to
        // 65535 round-trip.
        buf.putShort((short) sectionCount);
        // Bit 0 is set whenever an entity array is passed, even an empty one. hasEntities reads
        // this bit, not the entity column length.
        int flags = (entityData != null ? 1 : 0);
        buf.putInt(flags);

        // Compute column offsets (absolute, from start of buffer)
        // Offsets are absolute from the buffer start, so column 0 begins at byte 60 and each later
        // column begins where the previous one ended.
        int offset = TOTAL_HEADER_SIZE;

        // Column 0: Blocks
        buf.putInt(offset); buf.putInt(blockTotal);
        offset += blockTotal;

        // Column 1: Biomes
        buf.putInt(offset); buf.putInt(biomeTotal);
        offset += biomeTotal;

        // Column 2: Sky light
        buf.putInt(offset); buf.putInt(skyTotal);
        offset += skyTotal;

        // Column 3: Block light
        buf.putInt(offset); buf.putInt(blkLightTotal);
        offset += blkLightTotal;

        // Column 4: Heightmaps
        buf.putInt(offset); buf.putInt(hmapTotal);
        offset += hmapTotal;

        // Column 5: Entities
        buf.putInt(offset); buf.putInt(entityTotal);

        // Write column data (contiguous per column)
        writeColumnData(buf, blockData, blockSectionSize(sectionCount));
        // Data must follow the same column order as the offset table above. Decoding cuts each
        // column into fixed per-section sizes, so a null section followed by a present one is
        // written as that many zero bytes; trailing null sections write no bytes. Section i then
        // sits at i times that size when every earlier section is null or full size.
        writeColumnData(buf, biomeData, biomeSectionSize());
        writeColumnData(buf, skyLight, LIGHT_PER_SECTION);
        writeColumnData(buf, blockLight, LIGHT_PER_SECTION);
        if (heightmaps != null) buf.put(heightmaps);
        if (entityData != null) buf.put(entityData);

        columnarEncodes.incrementAndGet();
        return buf.array();
    }

    /**
     * Reads only the blocks column (skips light, heightmaps, entities).
     */
    public byte[][] decodeBlocks(byte[] columnarData, int sectionCount) {
        partialDecodes.incrementAndGet();
        // Block sections are sliced at 8192 bytes each, whatever sectionCount is.
        return decodeColumn(columnarData, 0, sectionCount, blockSectionSize(sectionCount));
    }

    /**
     * Reads only the biomes column (skips blocks, light, heightmaps).
     */
    public byte[][] decodeBiomes(byte[] columnarData, int sectionCount) {
        partialDecodes.incrementAndGet();
        return decodeColumn(columnarData, 1, sectionCount, biomeSectionSize());
    }

    /**
     * Reads all columns (full chunk decode).
     */
    public ColumnarChunkData decodeFull(byte[] columnarData) {
        ByteBuffer buf = ByteBuffer.wrap(columnarData).order(ByteOrder.LITTLE_ENDIAN);

        int magic = buf.getInt(0);
        if (magic != MAGIC) {
            throw new IllegalArgumentException("Invalid columnar magic: 0x" + Integer.toHexString(magic));
        }

        buf.getShort(4); // format version, not checked
        // Masking with 0xFFFF reads the stored short as unsigned, matching the 16-bit count
        // written by encode.
        int sectionCount = buf.getShort(6) & 0xFFFF;
        int flags = buf.getInt(8);

        byte[][] blocks = decodeColumn(columnarData, 0, sectionCount, blockSectionSize(sectionCount));
        byte[][] biomes = decodeColumn(columnarData, 1, sectionCount, biomeSectionSize());
        byte[][] skyLight = decodeColumn(columnarData, 2, sectionCount, LIGHT_PER_SECTION);
        byte[][] blockLight = decodeColumn(columnarData, 3, sectionCount, LIGHT_PER_SECTION);

        // Column 4: heightmaps
        int hmapOff = buf.getInt(FIXED_HEADER_SIZE + 4 * 8);
        // Each column entry is 8 bytes (offset, then length) after the 12-byte fixed header, so
        // column 4 starts at byte 44 and column 5 at byte 52.
        int hmapLen = buf.getInt(FIXED_HEADER_SIZE + 4 * 8 + 4);
        // A zero length gives null rather than an empty array, which mirrors the null inputs that
        // encode accepts.
        byte[] heightmaps = hmapLen > 0 ? extractSlice(columnarData, hmapOff, hmapLen) : null;

        // Column 5: entities
        int entOff = buf.getInt(FIXED_HEADER_SIZE + 5 * 8);
        int entLen = buf.getInt(FIXED_HEADER_SIZE + 5 * 8 + 4);
        byte[] entities = entLen > 0 ? extractSlice(columnarData, entOff, entLen) : null;

        columnarDecodes.incrementAndGet();

        return new ColumnarChunkData(sectionCount, blocks, biomes, skyLight, blockLight, heightmaps, entities, flags);
    }

    // --- Internal ---

    private byte[][] decodeColumn(byte[] data, int columnIndex, int sectionCount, int perSection) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int offset = buf.getInt(FIXED_HEADER_SIZE + columnIndex * 8);
        int length = buf.getInt(FIXED_HEADER_SIZE + columnIndex * 8 + 4);

        // Sections past the end of the column's stored bytes stay null. The last filled section is
        // shorter than perSection when the column length is not an exact multiple of it.
        byte[][] sections = new byte[sectionCount][];
        int pos = offset;
        // The loop stops at sectionCount or at the end of the column, whichever comes first.
        for (int i = 0; i < sectionCount && (pos - offset) < length; i++) {
            int sectionLen = Math.min(perSection, length - (pos - offset));
            sections[i] = extractSlice(data, pos, sectionLen);
            pos += sectionLen;
        }
        return sections;
    }

    /**
     * The copy gives the caller an array independent of the input buffer. System.arraycopy throws
     * if offset plus length runs past the data.
     */
    private static byte[] extractSlice(byte[] data, int offset, int length) {
        byte[] slice = new byte[length];
        System.arraycopy(data, offset, slice, 0, length);
        return slice;
    }

    private static void writeColumnData(ByteBuffer buf, byte[][] sections, int perSection) {
        if (sections == null) return;
        int gap = 0;
        for (byte[] section : sections) {
            if (section == null) {
                gap += perSection;
                continue;
            }
            // The buffer is freshly allocated, so skipping the gap leaves it zero-filled.
            buf.position(buf.position() + gap);
            gap = 0;
            buf.put(section);
        }
    }

    private static int totalLength(byte[][] arrays, int perSection) {
        if (arrays == null) return 0;
        int total = 0;
        int gap = 0;
        for (byte[] a : arrays) {
            if (a == null) {
                gap += perSection;
            } else {
                total += gap + a.length;
                gap = 0;
            }
        }
        return total;
    }

    private static int blockSectionSize(int sectionCount) {
        // 4096 block entries at 2 bytes each.
        return BLOCKS_PER_SECTION * 2; // 8192 bytes per section
    }

    private static int biomeSectionSize() {
        // 64 biome entries at 4 bytes each.
        return BIOMES_PER_SECTION * 4; // 256 bytes per section
    }

    // --- Accessors ---

    public long columnarEncodes() { return columnarEncodes.get(); }
    public long columnarDecodes() { return columnarDecodes.get(); }
    public long partialDecodes() { return partialDecodes.get(); }

    /**
     * Decoded chunk data split into columns.
     */
    public record ColumnarChunkData(
            int sectionCount,
            byte[][] blockData,
            byte[][] biomeData,
            byte[][] skyLight,
            byte[][] blockLight,
            byte[] heightmaps,
            byte[] entityData,
            int flags
    ) {
        public boolean hasEntities() {
            // This reflects only flag bit 0 as written by encode; entityData may still be null
            // when the bit is set.
            return (flags & 1) != 0;
        }
    }
}
