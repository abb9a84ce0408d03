package com.qualevel.generation.light;

/**
 * Single Writer Multi Reader nibble array.
 * The SWMRNibbleArray double buffers values: writes occur into the `storageUpdating`
 * array while readers see `storageVisible`, which is replaced by a copy of the
 * updating buffer on publish.
 */
public final class SWMRNibbleArray {

    /**
     * This holds 4096 nibbles.
     */
    private static final int BYTES_PER_CHUNK_SECTION = 2048; // 16x16x16 blocks, 4 bits per block = 2048 bytes

    private volatile byte[] storageVisible; // Published snapshot for reads
    private final byte[] storageUpdating;   // Mutable buffer for active lighting calculations

    public SWMRNibbleArray() {
        this.storageVisible = new byte[BYTES_PER_CHUNK_SECTION];
        this.storageUpdating = new byte[BYTES_PER_CHUNK_SECTION];
    }

    public SWMRNibbleArray(byte[] existingData) {
        if (existingData.length != BYTES_PER_CHUNK_SECTION) {
            throw new IllegalArgumentException("Invalid light data array size: " + existingData.length);
        }
        // Both buffers are copies, so later writes never reach the caller's array.
        this.storageVisible = existingData.clone();
        this.storageUpdating = existingData.clone();
    }

    public int getVisible(int index) {
        // Nibble extraction from the published array
        return getNibble(this.storageVisible, index);
    }

    /**
     * Writes are unsynchronized, so only one thread may write at a time. Readers see nothing until
     * updateVisible.
     */
    public void setUpdating(int index, int value) {
        // Write to the active buffer
        setNibble(this.storageUpdating, index, value);
    }

    public void updateVisible() {
        // Publish a copy of the updated state to readers
        this.storageVisible = this.storageUpdating.clone();
    }

    private static int getNibble(byte[] array, int index) {
        // Even indices use the low nibble and odd indices the high nibble. For example, index 5
        // gives byte 2 with shift 4.
        int byteIndex = index >> 1;
        int shift = (index & 1) << 2;
        // The & 0xF drops the sign bits produced when the byte is widened.
        return (array[byteIndex] >> shift) & 0xF;
    }

    private static void setNibble(byte[] array, int index, int value) {
        int byteIndex = index >> 1;
        int shift = (index & 1) << 2;
        // The value is cut to 4 bits, so 17 is stored as 1.
        array[byteIndex] = (byte) ((array[byteIndex] & ~(0xF << shift)) | ((value & 0xF) << shift));
    }
}
