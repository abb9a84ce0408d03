package com.qualevel.io;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazy NBT deserializer.
 *
 * <p>Wraps raw serialized chunk bytes so that only a small header is read
 * eagerly, and tracks counters for eagerly read, lazily held and saved bytes.</p>
 */
public final class LazyNBTDeserializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/LazyNBT");

    /** Total bytes read eagerly (header). */
    private final AtomicLong eagerBytes = new AtomicLong(0);

    /** Total bytes stored lazily (not read on wrap). */
    private final AtomicLong lazyBytes = new AtomicLong(0);

    /** Total bytes recorded as saved by lazy deserialization. */
    private final AtomicLong savedBytes = new AtomicLong(0);

    /**
     * Wraps raw serialized chunk bytes with lazy access to non-header data.
     *
     * @param rawData the raw serialized NBT bytes
     * @return a lazy wrapper that only reads the header eagerly
     */
    public LazyChunkData wrap(byte[] rawData) {
        // Track memory usage
        eagerBytes.addAndGet(16); // Header overhead
        // The counters assume a 16-byte header. Example: a 1000-byte input adds 16 to eagerBytes
        // and 984 to lazyBytes.
        lazyBytes.addAndGet(rawData.length - 16);

        // The counters are atomic, so wrap may be called from several threads at once.
        return new LazyChunkData(rawData);
    }

    /**
     * Total bytes read eagerly across all wrapped chunks.
     * @return eager byte count
     */
    public long eagerBytes() { return eagerBytes.get(); }

    /**
     * Total bytes stored lazily across all wrapped chunks.
     * @return lazy byte count
     */
    public long lazyBytes() { return lazyBytes.get(); }

    /**
     * Total bytes recorded via {@link #recordSaved(long)}.
     * @return saved byte count
     */
    public long savedBytes() { return savedBytes.get(); }

    /**
     * Increments the saved bytes counter when lazy fields are skipped.
     *
     * @param bytes the number of bytes that will never be allocated
     */
    public void recordSaved(long bytes) {
        // wrap never calls this, so savedBytes only grows through explicit callers.
        savedBytes.addAndGet(bytes);
    }

    // =====================================================================
    //  Lazy Chunk Data Wrapper
    // =====================================================================

    /**
     * Lazy wrapper for a chunk's raw NBT data.
     *
     * <p>The data version and chunk status are read eagerly from the header.
     * The remaining fields are kept as slots that are not populated here.</p>
     */
    public static final class LazyChunkData {

        private final byte[] rawData;
        private final int dataVersion;
        private final int chunkStatus;

        // Lazy field slots — null until populated
        private volatile byte[] blockData;
        private volatile byte[] entityData;
        private volatile byte[] tileEntityData;
        private volatile byte[] heightmapData;

        LazyChunkData(byte[] rawData) {
            // The array is kept without copying. Later changes by the caller show through
            // rawData().
            this.rawData = rawData;
            // Read header (always eager)
            if (rawData.length >= 8) {
                // ByteBuffer defaults to big-endian. Bytes 0-3 hold the data version and bytes 4-7
                // the chunk status.
                ByteBuffer header = ByteBuffer.wrap(rawData, 0, Math.min(16, rawData.length));
                this.dataVersion = header.getInt(0);
                this.chunkStatus = header.getInt(4);
            } else {
                // Fewer than 8 bytes cannot hold both ints, so both read as 0.
                this.dataVersion = 0;
                this.chunkStatus = 0;
            }
        }

        /** Chunk data version (always eager). */
        public int dataVersion() { return dataVersion; }

        /** Chunk status (always eager). */
        public int chunkStatus() { return chunkStatus; }

        /** Raw byte data. */
        public byte[] rawData() { return rawData; }

        /** Returns true if block data has been deserialized. */
        public boolean hasBlockData() { return blockData != null; }

        /** Returns true if entity data has been deserialized. */
        public boolean hasEntityData() { return entityData != null; }

        /** Returns true if tile entity data has been deserialized. */
        public boolean hasTileEntityData() { return tileEntityData != null; }

        /** Raw data size in bytes. */
        public int rawSize() { return rawData.length; }
    }
}
