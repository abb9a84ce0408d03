package com.qualevel.io.serial;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Chunk serializer that writes directly into reusable byte arrays,
 * bypassing {@link java.io.DataOutputStream} entirely.
 *
 * <p>Uses thread-local serialization buffers that are reused across save
 * operations.
 *
 * <p>Writes NBT in the binary named-tag format directly into the buffer.
 *
 * <h3>Wire format</h3>
 * The buffer contains a standard Minecraft NBT compound:
 * <pre>
 * TAG_COMPOUND (10) → name: "" → [child tags] → TAG_END (0)
 * </pre>
 */
public final class DirectChunkSerializer {

    // ─── Configuration ──────────────────────────────────────────────────

    /** Initial buffer size per thread: 256KB. */
    private static final int INITIAL_CAPACITY = 256 * 1024;

    /** Maximum buffer size the buffer may grow to. */
    private static final int MAX_CAPACITY = 4 * 1024 * 1024;

    // ─── NBT Tag IDs ────────────────────────────────────────────────────

    static final byte TAG_END        = 0;
    /**
     * These values are written as the type byte of each tag, so they must keep their NBT
     * numbering.
     */
    static final byte TAG_BYTE       = 1;
    static final byte TAG_SHORT      = 2;
    static final byte TAG_INT        = 3;
    static final byte TAG_LONG       = 4;
    static final byte TAG_FLOAT      = 5;
    static final byte TAG_DOUBLE     = 6;
    static final byte TAG_BYTE_ARRAY = 7;
    static final byte TAG_STRING     = 8;
    static final byte TAG_LIST       = 9;
    static final byte TAG_COMPOUND   = 10;
    static final byte TAG_INT_ARRAY  = 11;
    static final byte TAG_LONG_ARRAY = 12;

    // ─── Thread-Local Buffers ───────────────────────────────────────────

    /**
     * Wrapper that pairs the buffer with its current write position.
     * This avoids clearing the byte array on every reset.
     */
    public static final class SerializeBuffer {
        /**
         * ensureCapacity may replace this array, so callers must not hold on to it across writes.
         */
        byte[] data;
        int position;

        SerializeBuffer(int capacity) {
            this.data = new byte[capacity];
            this.position = 0;
        }

        /**
         * Old bytes are not cleared. Everything past position is stale, and toByteArray copies
         * only up to position.
         */
        public void reset() {
            this.position = 0;
        }

        // ─── Write Primitives ───────────────────────────────────────────

        public void writeByte(int v) {
            ensureCapacity(1);
            data[position++] = (byte) v;
        }

        public void writeShort(int v) {
            ensureCapacity(2);
            // High byte first: NBT is big-endian.
            data[position++] = (byte) (v >>> 8);
            data[position++] = (byte) v;
        }

        public void writeInt(int v) {
            ensureCapacity(4);
            data[position++] = (byte) (v >>> 24);
            data[position++] = (byte) (v >>> 16);
            data[position++] = (byte) (v >>> 8);
            data[position++] = (byte) v;
        }

        public void writeLong(long v) {
            ensureCapacity(8);
            data[position++] = (byte) (v >>> 56);
            data[position++] = (byte) (v >>> 48);
            data[position++] = (byte) (v >>> 40);
            data[position++] = (byte) (v >>> 32);
            data[position++] = (byte) (v >>> 24);
            data[position++] = (byte) (v >>> 16);
            data[position++] = (byte) (v >>> 8);
            data[position++] = (byte) v;
        }

        public void writeFloat(float v) {
            // Raw bits keep NaN payloads unchanged.
            writeInt(Float.floatToRawIntBits(v));
        }

        public void writeDouble(double v) {
            writeLong(Double.doubleToRawLongBits(v));
        }

        /** Writes an NBT string: [2-byte length][modified UTF-8 bytes]. */
        public void writeString(String s) {
            // The length counts modified UTF-8 bytes: char 0 takes 2 bytes and each surrogate half
            // takes 3. For example, "aé" is 1 + 2 = 3 bytes.
            int len = s.length();
            // Compute UTF-8 byte length
            int utfLen = 0;
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                utfLen += (c >= 1 && c <= 127) ? 1 : (c <= 2047 ? 2 : 3);
            }
            // Reserving the worst case once lets the loop below store bytes without per-byte
            // capacity checks. 2 is the length prefix.
            ensureCapacity(2 + len * 3); // worst case: 3 bytes per char
            writeShort(utfLen);
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                // Char 0 falls to the two-byte branch and becomes 0xC0 0x80, as modified UTF-8
                // requires.
                if (c >= 1 && c <= 127) {
                    data[position++] = (byte) c;
                } else if (c <= 2047) {
                    data[position++] = (byte) (0xC0 | (c >> 6));
                    data[position++] = (byte) (0x80 | (c & 0x3F));
                } else {
                    data[position++] = (byte) (0xE0 | (c >> 12));
                    data[position++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                    data[position++] = (byte) (0x80 | (c & 0x3F));
                }
            }
        }

        public void writeVarInt(int v) {
            ensureCapacity(5);
            // The value is written 7 bits per byte, low group first, with the high bit marking
            // that more bytes follow. For example, 300 becomes 0xAC 0x02. Negative values always
            // take 5 bytes because of the unsigned shift.
            while ((v & ~0x7F) != 0) {
                data[position++] = (byte) ((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            data[position++] = (byte) v;
        }

        // ─── NBT Named Tag Writers ──────────────────────────────────────

        /** Begin a named compound: TAG_COMPOUND + name. */
        public void beginCompound(String name) {
            // Each beginCompound must be matched by one endCompound, or the nesting is corrupt.
            writeByte(TAG_COMPOUND);
            writeString(name);
        }

        /** Begin a root compound (empty name). */
        public void beginRootCompound() {
            writeByte(TAG_COMPOUND);
            // A zero length prefix is the empty name, with no string bytes after it.
            writeShort(0); // empty name
        }

        /** End current compound: TAG_END marker. */
        public void endCompound() {
            writeByte(TAG_END);
        }

        /** Write a named INT tag. */
        public void writeNamedInt(String name, int value) {
            writeByte(TAG_INT);
            writeString(name);
            writeInt(value);
        }

        /** Write a named BYTE tag. */
        public void writeNamedByte(String name, int value) {
            writeByte(TAG_BYTE);
            writeString(name);
            writeByte(value);
        }

        /** Write a named LONG tag. */
        public void writeNamedLong(String name, long value) {
            writeByte(TAG_LONG);
            writeString(name);
            writeLong(value);
        }

        /** Write a named STRING tag. */
        public void writeNamedString(String name, String value) {
            writeByte(TAG_STRING);
            writeString(name);
            writeString(value);
        }

        /** Begin a named list: TAG_LIST + name + element type + length. */
        public void beginList(String name, byte elementType, int length) {
            // The caller must then write exactly length payloads of elementType, with no names or
            // type bytes.
            writeByte(TAG_LIST);
            writeString(name);
            writeByte(elementType);
            writeInt(length);
        }

        /** Write a named LONG_ARRAY. */
        public void writeNamedLongArray(String name, long[] values) {
            writeByte(TAG_LONG_ARRAY);
            writeString(name);
            writeInt(values.length);
            // Reserving the whole array here means the buffer grows at most once for it.
            ensureCapacity(values.length * 8);
            for (long v : values) {
                writeLong(v);
            }
        }

        /** Write a named INT_ARRAY. */
        public void writeNamedIntArray(String name, int[] values) {
            writeByte(TAG_INT_ARRAY);
            writeString(name);
            writeInt(values.length);
            ensureCapacity(values.length * 4);
            for (int v : values) {
                writeInt(v);
            }
        }

        /** Write a named BYTE_ARRAY. */
        public void writeNamedByteArray(String name, byte[] values) {
            writeByte(TAG_BYTE_ARRAY);
            writeString(name);
            writeInt(values.length);
            // The bulk copy below writes straight into data, so room must be reserved first.
            ensureCapacity(values.length);
            System.arraycopy(values, 0, data, position, values.length);
            position += values.length;
        }

        // ─── Palette Section Serialization ──────────────────────────────

        /**
         * Write a section's block palette data.
         *
         * <p>Format for each section:
         * <pre>
         * byte bitsPerEntry
         * if bitsPerEntry == 0:
         *   varInt singleValueId
         *   varInt 0 (data length = 0)
         * else:
         *   varInt paletteLength
         *   varInt[] paletteIds
         *   varInt dataLength (number of longs)
         *   long[] packedBlockData
         * </pre>
         *
         * @param bitsPerEntry number of bits per block (0 for single-value)
         * @param paletteIds   array of distinct block state IDs in this section
         * @param packedData   packed block index data (longs)
         * @param singleValueId the single block state ID if bitsPerEntry == 0
         */
        public void writePaletteSection(int bitsPerEntry, int[] paletteIds,
                                         long[] packedData, int singleValueId) {
            writeByte(bitsPerEntry);

            // paletteIds and packedData are not read on this path.
            if (bitsPerEntry == 0) {
                // Single-valued section
                writeVarInt(singleValueId);
                writeVarInt(0); // no packed data
            } else {
                writeVarInt(paletteIds.length);
                for (int id : paletteIds) {
                    writeVarInt(id);
                }
                writeVarInt(packedData.length);
                for (long l : packedData) {
                    writeLong(l);
                }
            }
        }

        // ─── Accessors ──────────────────────────────────────────────────

        /** Get the serialized data as a standalone byte array. */
        public byte[] toByteArray() {
            // The result is a copy, so it stays valid after the thread-local buffer is reused.
            byte[] result = new byte[position];
            System.arraycopy(data, 0, result, 0, position);
            return result;
        }

        /** Get the current write position. */
        public int position() { return position; }

        // ─── Capacity Management ────────────────────────────────────────

        private void ensureCapacity(int additional) {
            if (position + additional <= data.length) return;

            // Capacity doubles, or grows to exactly the needed size if that is larger, capped at
            // MAX_CAPACITY. For example, a full 256 KB buffer needing 1 more byte grows to 512 KB.
            int newCapacity = Math.min(MAX_CAPACITY,
                Math.max(data.length * 2, position + additional));

            if (position + additional > MAX_CAPACITY) {
                throw new IllegalStateException(
                    "Chunk serialization exceeded " + MAX_CAPACITY + " byte safety cap");
            }

            byte[] newData = new byte[newCapacity];
            // Only bytes up to position are live, so only they are copied.
            System.arraycopy(data, 0, newData, 0, position);
            this.data = newData;
        }
    }

    // ─── Thread-Local Pool ──────────────────────────────────────────────

    private static final ThreadLocal<SerializeBuffer> BUFFERS =
        ThreadLocal.withInitial(() -> new SerializeBuffer(INITIAL_CAPACITY));

    /**
     * Acquires the thread-local serialization buffer, reset and ready for use.
     */
    public static SerializeBuffer acquire() {
        // Every call on a thread returns the same buffer and discards its contents. Copy out with
        // toByteArray before the next acquire on that thread. A grown buffer keeps its size for
        // the thread's lifetime.
        SerializeBuffer buf = BUFFERS.get();
        buf.reset();
        return buf;
    }

    // ─── Statistics ─────────────────────────────────────────────────────

    private static final AtomicLong totalSerializations = new AtomicLong();
    private static final AtomicLong totalBytesWritten = new AtomicLong();

    /** Record a completed serialization for statistics. */
    public static void recordCompletion(int bytesWritten) {
        // The two counters are updated separately, so a reader may see one update without the
        // other.
        totalSerializations.incrementAndGet();
        totalBytesWritten.addAndGet(bytesWritten);
    }

    public static long totalSerializations() { return totalSerializations.get(); }
    public static long totalBytesWritten() { return totalBytesWritten.get(); }

    private DirectChunkSerializer() {} // utility class
}
