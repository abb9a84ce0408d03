package com.qualevel.memory;

import java.nio.ByteBuffer;

/**
 * Off-heap nibble array for light data. Stores nibble-packed values as a 2048-byte region inside a
 * ByteBuffer.
 *
 * <p>Layout: 4096 nibbles stored as 2048 bytes. Each byte holds two 4-bit values: even index in the
 * low nibble, odd index in the high nibble.
 */
public final class OffHeapSWMRNibbleArray {

  /** Byte size of a full nibble array: 2048 bytes = 4096 nibbles. */
  public static final int BYTE_SIZE = 2048;

  /** Number of nibble entries: 4096. */
  public static final int NIBBLE_COUNT = 4096;

  private static final int NIBBLE_MASK = 0x0F;

  private final ByteBuffer buffer;
  private final int baseOffset;

  /**
   * Creates a nibble array backed by a slice of the given ByteBuffer.
   *
   * @param buffer the source buffer
   * @param baseOffset byte offset within the buffer where this nibble array begins
   */
  public OffHeapSWMRNibbleArray(ByteBuffer buffer, int baseOffset) {
    // Checked once against capacity; all later access uses absolute indices, so the buffer's
    // position is ignored.
    if (baseOffset + BYTE_SIZE > buffer.capacity()) {
      throw new IllegalArgumentException(
          "Nibble array exceeds buffer bounds: offset="
              + baseOffset + ", capacity=" + buffer.capacity());
    }
    this.buffer = buffer;
    this.baseOffset = baseOffset;
  }

  /** Gets the nibble value at the given global index (0–4095). */
  public int get(int index) {
    // Two nibbles per byte; e.g. index 5 is the high nibble of byte baseOffset + 2, and index 4 is
    // the low nibble of the same byte.
    int byteOffset = baseOffset + (index >> 1);
    int shift = (index & 1) << 2;
    // toUnsignedInt prevents sign extension, so byte 0xF0 reads as 240, not -16.
    int byteValue = Byte.toUnsignedInt(buffer.get(byteOffset));
    return (byteValue >> shift) & NIBBLE_MASK;
  }

  /** Sets the nibble value at the given global index (0–4095). */
  public void set(int index, int value) {
    int byteOffset = baseOffset + (index >> 1);
    int shift = (index & 1) << 2;
    int existing = Byte.toUnsignedInt(buffer.get(byteOffset));
    // Clears only this nibble, then ORs in the value masked to 4 bits, so e.g. 18 is stored as 2;
    // two concurrent set calls on the same byte need outside ordering, since this
    // read-modify-write is not atomic.
    int updated = (existing & ~(NIBBLE_MASK << shift)) | ((value & NIBBLE_MASK) << shift);
    buffer.put(byteOffset, (byte) updated);
  }

  /** Copies the internal nibble data to a heap-backed byte array. */
  public byte[] toByteArray() {
    byte[] result = new byte[BYTE_SIZE];
    for (int i = 0; i < BYTE_SIZE; i++) {
      result[i] = buffer.get(baseOffset + i);
    }
    return result;
  }

  /** Loads nibble data from a heap-backed byte array. */
  public void fromByteArray(byte[] data) {
    if (data.length != BYTE_SIZE) {
      throw new IllegalArgumentException(
          "Expected " + BYTE_SIZE + " bytes, got " + data.length);
    }
    for (int i = 0; i < BYTE_SIZE; i++) {
      buffer.put(baseOffset + i, data[i]);
    }
  }

  /** Zeros the nibble array. */
  public void clear() {
    for (int i = 0; i < BYTE_SIZE; i++) {
      buffer.put(baseOffset + i, (byte) 0);
    }
  }
}
