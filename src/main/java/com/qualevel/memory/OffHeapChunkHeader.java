package com.qualevel.memory;

import java.nio.ByteBuffer;

/**
 * Typed overlay for the header region of an off-heap chunk.
 *
 * <p><b>Chunk layout:</b>
 *
 * <pre>
 * +----------+----------+----------+----------+-----------+-----------------+
 * | 0x00–0x03| 0x04–0x07| 0x08–0x0B| 0x0C     | 0x0D–0x24 | 0x25–0x3F pad   |
 * | Magic    | SecBitm  | DirtyBm  | TickTier | CompTag   | (27 bytes)      |
 * +----------+----------+----------+----------+-----------+-----------------+
 * </pre>
 *
 * <p>Total header: 64 bytes.
 */
public final class OffHeapChunkHeader {

  /** Total chunk header size in bytes. */
  public static final int HEADER_SIZE = 64;

  // ── magic ─────────────────────────────────────────────────────────────────

  public static final int MAGIC = 0x41544C53; // "ATLS"
  public static final int FORMAT_VERSION = 1;
  /** Currently identical to {@link #MAGIC}. */
  public static final int MAGIC_WITH_VERSION = MAGIC;

  /** Number of sections with a compression tag slot. */
  public static final int MAX_SECTIONS = 24;

  // ── offsets relative to header start ──────────────────────────────────────

  private static final int OFF_MAGIC = 0;
  /**
   * Bitmask ints sit at 4 and 8 and the tier byte at 12; the 24 tag bytes run from 13 to 36,
   * inside the 64-byte header.
   */
  private static final int OFF_SECTION_BITMASK = 4;
  private static final int OFF_DIRTY_BITMASK = 8;
  private static final int OFF_TICK_TIER = 12;
  private static final int OFF_COMPRESSION = 13;

  // ── section compression tags ──────────────────────────────────────────────

  public static final byte COMPRESSION_RAW = 0;
  public static final byte COMPRESSION_RLE = 1;
  public static final byte COMPRESSION_LZ4 = 2;
  public static final byte COMPRESSION_ZSTD = 3;

  // ── tick tier values ──────────────────────────────────────────────────────

  public static final byte TIER_HOT = 0;
  public static final byte TIER_WARM = 1;
  public static final byte TIER_COLD = 2;
  public static final byte TIER_ARCHIVED = 3;

  private OffHeapChunkHeader() {}

  // ── initialization ────────────────────────────────────────────────────────

  /** Initializes a fresh chunk header buffer with magic and zeroed metadata. */
  public static void initialize(ByteBuffer chunk) {
    // All 64 bytes are zeroed before the magic is written, so bitmasks start empty and tier and
    // tags start at TIER_HOT and COMPRESSION_RAW; absolute indices ignore the buffer's position.
    for (int i = 0; i < HEADER_SIZE; i++) {
      chunk.put(i, (byte) 0);
    }
    chunk.putInt(OFF_MAGIC, MAGIC);
  }

  /** Returns true if the buffer contains a valid Atlas chunk header. */
  public static boolean isValid(ByteBuffer chunk) {
    // Only the magic is compared; no other header field is checked.
    return chunk.getInt(OFF_MAGIC) == MAGIC;
  }

  // ── section bitmask ───────────────────────────────────────────────────────

  public static int getSectionBitmask(ByteBuffer chunk) {
    return chunk.getInt(OFF_SECTION_BITMASK);
  }

  public static void setSectionBitmask(ByteBuffer chunk, int bitmask) {
    chunk.putInt(OFF_SECTION_BITMASK, bitmask);
  }

  public static boolean isSectionPresent(ByteBuffer chunk, int sectionIndex) {
    // No range check here; Java masks an int shift to 5 bits, so index 32 tests the same bit as
    // index 0.
    return (getSectionBitmask(chunk) & (1 << sectionIndex)) != 0;
  }

  public static void markSectionPresent(ByteBuffer chunk, int sectionIndex) {
    setSectionBitmask(chunk, getSectionBitmask(chunk) | (1 << sectionIndex));
  }

  public static void clearSectionPresent(ByteBuffer chunk, int sectionIndex) {
    setSectionBitmask(chunk, getSectionBitmask(chunk) & ~(1 << sectionIndex));
  }

  // ── dirty bitmask ─────────────────────────────────────────────────────────

  public static int getDirtyBitmask(ByteBuffer chunk) {
    return chunk.getInt(OFF_DIRTY_BITMASK);
  }

  public static void setDirtyBitmask(ByteBuffer chunk, int bitmask) {
    chunk.putInt(OFF_DIRTY_BITMASK, bitmask);
  }

  /**
   * Dirty bits are separate from present bits; marking a section dirty does not mark it present.
   */
  public static void markSectionDirty(ByteBuffer chunk, int sectionIndex) {
    setDirtyBitmask(chunk, getDirtyBitmask(chunk) | (1 << sectionIndex));
  }

  public static void clearAllDirty(ByteBuffer chunk) {
    setDirtyBitmask(chunk, 0);
  }

  public static boolean isSectionDirty(ByteBuffer chunk, int sectionIndex) {
    return (getDirtyBitmask(chunk) & (1 << sectionIndex)) != 0;
  }

  // ── tick tier ─────────────────────────────────────────────────────────────

  public static byte getTickTier(ByteBuffer chunk) {
    // Returns the raw byte; compare it with the TIER_ constants.
    return chunk.get(OFF_TICK_TIER);
  }

  public static void setTickTier(ByteBuffer chunk, Tier tier) {
    // Stores Tier.ordinal(), which matches TIER_HOT to TIER_ARCHIVED (0 to 3) only while Tier
    // keeps its declaration order.
    chunk.put(OFF_TICK_TIER, (byte) tier.ordinal());
  }

  // ── compression tags ──────────────────────────────────────────────────────

  /** Returns the compression tag for the given section (0–23). */
  public static byte getCompressionTag(ByteBuffer chunk, int sectionIndex) {
    // Bounds-checked because index 24 and above would land in the padding.
    if (sectionIndex < 0 || sectionIndex >= MAX_SECTIONS) {
      throw new IllegalArgumentException("Section index out of range: " + sectionIndex);
    }
    return chunk.get(OFF_COMPRESSION + sectionIndex);
  }

  public static void setCompressionTag(ByteBuffer chunk, int sectionIndex, byte tag) {
    if (sectionIndex < 0 || sectionIndex >= MAX_SECTIONS) {
      throw new IllegalArgumentException("Section index out of range: " + sectionIndex);
    }
    chunk.put(OFF_COMPRESSION + sectionIndex, tag);
  }
}
