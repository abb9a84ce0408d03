package com.qualevel.memory;

import java.nio.ByteBuffer;

/**
 * Binary serialization layout for {@link net.minecraft.class_2826} sections in Structure-of-Arrays
 * (SoA) format. Defines the fixed offset map within a section segment.
 *
 * <p><b>Segment Layout (relative to section start):</b>
 *
 * <pre>
 * +------------+------------+-------------+----------------+-----------+-----------+
 * | 0x00–0x03  | 0x04–0x05  | 0x06–0x07   | 0x08–N         | N–M       | 2048B     |
 * | Magic      | SectionY   | PaletteSize  | BlockPalette   | PackedIdx | BlockLt   |
 * +------------+------------+-------------+----------------+-----------+-----------+
 * | 2048B      | 64B        | 64B         | 4B             |           |           |
 * | SkyLight   | BiomePal   | BiomeIdx    | CRC32          |           |           |
 * +------------+------------+-------------+----------------+-----------+-----------+
 * </pre>
 *
 * All offsets are fixed given a palette size, enabling zero-copy field access.
 */
public final class SoASectionLayout {

  // ── constants ─────────────────────────────────────────────────────────────

  /** Total blocks in a 16×16×16 section. */
  public static final int SECTION_VOLUME = 16 * 16 * 16; // 4096

  /** Magic value 0x41544C53 ("ATLS"). */
  public static final int MAGIC = 0x41544C53;

  /** SIMD vector alignment in bytes. */
  public static final int SIMD_ALIGNMENT = 64;

  /** Chunk header size in bytes — the HOCS header region at the start of every chunk. */
  public static final int CHUNK_HEADER_SIZE = 64;

  // ── offsets relative to section segment start ─────────────────────────────

  private static final int MAGIC_OFFSET = 0x00; // 4 bytes
  private static final int SECTION_Y_OFFSET = 0x04; // 2 bytes
  private static final int PALETTE_SIZE_OFFSET = 0x06; // 2 bytes
  private static final int PALETTE_ENTRIES_OFFSET = 0x08; // paletteSize * 4 bytes

  // Remaining computed from palette size
  private static final int BLOCK_LIGHT_SIZE = 2048;
  private static final int SKY_LIGHT_SIZE = 2048;
  private static final int BIOME_PALETTE_SIZE = 64;
  private static final int BIOME_INDICES_SIZE = 64;
  private static final int CRC_SIZE = 4;

  private SoASectionLayout() {}

  // ── size computation ──────────────────────────────────────────────────────

  /** Computes the total segment size for the given palette size. */
  public static int computeSegmentSize(int paletteSize) {
    // e.g. paletteSize 1 gives ceilLog2 0, raised to 1 bit; 16 gives 4 bits; 17 gives 5 bits.
    int bitsPerEntry = ceilLog2(paletteSize);
    if (bitsPerEntry < 1) {
      bitsPerEntry = 1;
    }
    // 4096 entries * bits / 8; e.g. 4 bits gives 2048 bytes, already 64-aligned; 5 bits gives
    // 2560.
    int packedIndicesBytes = ceilDiv(SECTION_VOLUME * bitsPerEntry, 8);
    // pad the packed indices to a multiple of 64 bytes
    packedIndicesBytes = alignUp(packedIndicesBytes, SIMD_ALIGNMENT);

    // e.g. paletteSize 16: 8 + 64 + 2048 + 2048 + 2048 + 64 + 64 + 4 = 6348 bytes.
    return 8 // SectionY(2) + PaletteSize(2) + Magic(4)
        + paletteSize * 4 // palette entries
        + packedIndicesBytes
        + BLOCK_LIGHT_SIZE
        + SKY_LIGHT_SIZE
        + BIOME_PALETTE_SIZE
        + BIOME_INDICES_SIZE
        + CRC_SIZE;
  }

  // ── header accessors ──────────────────────────────────────────────────────

  public static void writeHeader(ByteBuffer seg, short sectionY, short paletteSize) {
    // Absolute accesses use the buffer's own byte order, so a segment must be read with the order
    // it was written in.
    seg.putInt(MAGIC_OFFSET, MAGIC);
    seg.putShort(SECTION_Y_OFFSET, sectionY);
    seg.putShort(PALETTE_SIZE_OFFSET, paletteSize);
  }

  public static int readMagic(ByteBuffer seg) {
    return seg.getInt(MAGIC_OFFSET);
  }

  public static short readSectionY(ByteBuffer seg) {
    return seg.getShort(SECTION_Y_OFFSET);
  }

  public static short readPaletteSize(ByteBuffer seg) {
    return seg.getShort(PALETTE_SIZE_OFFSET);
  }

  // ── palette accessor ──────────────────────────────────────────────────────

  public static void writePaletteEntry(ByteBuffer seg, int index, int blockStateId) {
    // Not checked against paletteSize; an index at or above it writes into the packed indices.
    int offset = PALETTE_ENTRIES_OFFSET + index * 4;
    seg.putInt(offset, blockStateId);
  }

  public static int readPaletteEntry(ByteBuffer seg, int index) {
    int offset = PALETTE_ENTRIES_OFFSET + index * 4;
    return seg.getInt(offset);
  }

  // ── packed indices accessors ──────────────────────────────────────────────

  /** Returns the absolute byte offset of the packed indices array. */
  public static long packedIndicesOffset(int paletteSize) {
    // Computed in long, but the packed index methods cast positions back to int.
    return PALETTE_ENTRIES_OFFSET + paletteSize * 4L;
  }

  /** Bits per entry in the packed indices array. */
  public static int bitsPerEntry(int paletteSize) {
    int bits = ceilLog2(paletteSize);
    return Math.max(bits, 1); // minimum 1 bit for single-entry palette
  }

  /** Writes each value as a palette index, starting at the given block index. */
  public static void writePackedLongs(
      ByteBuffer seg, int paletteSize, int startBlockIndex, long[] values) {
    // Each long is narrowed to int and written as one palette index, starting at startBlockIndex.
    for (int i = 0; i < values.length; i++) {
      writePackedIndex(seg, paletteSize, startBlockIndex + i, (int) values[i]);
    }
  }

  /** Writes a single palette index at the given block index within the packed indices region. */
  public static void writePackedIndex(
      ByteBuffer seg, int paletteSize, int blockIndex, int paletteId) {
    int bits = bitsPerEntry(paletteSize);
    long baseOffset = packedIndicesOffset(paletteSize);
    long bitPosition = (long) blockIndex * bits;

    // e.g. paletteSize 16: 4 bits and base 72; blockIndex 3 gives bitPosition 12, so byte 73 at
    // bitOffset 4.
    int bytePos = (int) (baseOffset + bitPosition / 8);
    int bitOffset = (int) (bitPosition % 8);

    // An entry may straddle into the following byte, or the two following bytes.
    int mask = (1 << bits) - 1;
    int existing = Byte.toUnsignedInt(seg.get(bytePos));
    // Two bytes (three past 16 bits) are combined as one window with the low byte first, whatever
    // the buffer's byte order; e.g. 5 bits at bitOffset 6 puts 2 bits in this byte and 3 in the
    // next.
    if (bitOffset + bits > 8 && bytePos + 1 < seg.capacity()) {
      int nextByte = Byte.toUnsignedInt(seg.get(bytePos + 1));
      int combined = existing | (nextByte << 8);
      boolean third = bitOffset + bits > 16 && bytePos + 2 < seg.capacity();
      if (third) {
        combined |= Byte.toUnsignedInt(seg.get(bytePos + 2)) << 16;
      }
      combined = (combined & ~(mask << bitOffset)) | ((paletteId & mask) << bitOffset);
      seg.put(bytePos, (byte) (combined & 0xFF));
      seg.put(bytePos + 1, (byte) ((combined >> 8) & 0xFF));
      if (third) {
        seg.put(bytePos + 2, (byte) ((combined >> 16) & 0xFF));
      }
    } else {
      existing = (existing & ~(mask << bitOffset)) | ((paletteId & mask) << bitOffset);
      seg.put(bytePos, (byte) existing);
    }
  }

  /** Reads a palette index at the given block index. */
  public static int readPackedIndex(ByteBuffer seg, int paletteSize, int blockIndex) {
    int bits = bitsPerEntry(paletteSize);
    long baseOffset = packedIndicesOffset(paletteSize);
    int bytePos = (int) (baseOffset + ((long) blockIndex * bits) / 8);
    int bitOffset = (int) (((long) blockIndex * bits) % 8);
    int mask = (1 << bits) - 1;
    int value = Byte.toUnsignedInt(seg.get(bytePos));
    // Must match the bit layout in writePackedIndex; change the two together.
    if (bitOffset + bits > 8 && bytePos + 1 < seg.capacity()) {
      int nextByte = Byte.toUnsignedInt(seg.get(bytePos + 1));
      value |= (nextByte << 8);
      if (bitOffset + bits > 16 && bytePos + 2 < seg.capacity()) {
        value |= Byte.toUnsignedInt(seg.get(bytePos + 2)) << 16;
      }
    }
    return (value >> bitOffset) & mask;
  }

  // ── light data offsets ────────────────────────────────────────────────────

  public static long blockLightOffset(int paletteSize) {
    int bits = bitsPerEntry(paletteSize);
    // Must match the packed size in computeSegmentSize, or the light, biome and CRC offsets no
    // longer fit the segment.
    int packedBytes = ceilDiv(SECTION_VOLUME * bits, 8);
    packedBytes = alignUp(packedBytes, SIMD_ALIGNMENT);
    return packedIndicesOffset(paletteSize) + packedBytes;
  }

  public static long skyLightOffset(int paletteSize) {
    return blockLightOffset(paletteSize) + BLOCK_LIGHT_SIZE;
  }

  // ── biome data offsets ────────────────────────────────────────────────────

  public static long biomePaletteOffset(int paletteSize) {
    return skyLightOffset(paletteSize) + SKY_LIGHT_SIZE;
  }

  public static long biomeIndicesOffset(int paletteSize) {
    return biomePaletteOffset(paletteSize) + BIOME_PALETTE_SIZE;
  }

  // ── CRC ───────────────────────────────────────────────────────────────────

  public static long crcOffset(int paletteSize) {
    // The CRC takes the last 4 bytes: crcOffset + 4 equals computeSegmentSize for the same palette
    // size.
    return biomeIndicesOffset(paletteSize) + BIOME_INDICES_SIZE;
  }

  // ── helpers ───────────────────────────────────────────────────────────────

  /** Returns the block index within the section for a given (x, y, z). */
  public static int blockIndex(int x, int y, int z) {
    // y goes in bits 8 to 11, z in 4 to 7 and x in 0 to 3; the values are ORed without masking, so
    // each must be 0 to 15. e.g. (x 1, y 2, z 3) gives 561.
    return (y << 8) | (z << 4) | x;
  }

  static int ceilLog2(int value) {
    // 0 and 1 give 0; e.g. 2 gives 1, 3 and 4 give 2, 5 gives 3.
    if (value <= 1) return 0;
    return 32 - Integer.numberOfLeadingZeros(value - 1);
  }

  static int ceilDiv(int a, int b) {
    // Valid for a >= 0 and b > 0 when a + b - 1 does not overflow.
    return (a + b - 1) / b;
  }

  static int alignUp(int value, int alignment) {
    // alignment must be a power of two; e.g. 2560 stays 2560 and 2561 becomes 2624 for 64.
    return (value + alignment - 1) & ~(alignment - 1);
  }
}
