package com.qualevel.io.aarf;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

/**
 * A memory-mapped accessor for .aarf region files.
 *
 * The file layout is divided into a metadata header (magic, version, flags and a
 * per-chunk entry table) followed by the chunk data.
 */
public final class AARFRegionFile implements AutoCloseable {
    
    /**
     * Must be nonzero: a zero first long is how a freshly created, zero-filled file is told apart
     * from a foreign one.
     */
    private static final long MAGIC_NUMBER = 4707471353962385990L;
    private static final int FORMAT_VERSION = 1;

    private static final long HEADER_OFFSET_MAGIC = 0L;
    private static final long HEADER_OFFSET_VERSION = 8L;
    private static final long HEADER_OFFSET_FLAGS = 12L;
    private static final long HEADER_TABLE_START = 16L;

    private static final int TOTAL_CHUNKS = 32 * 32; // 1024 chunks
    /**
     * Each entry holds an 8-byte data offset, then a 4-byte compressed size at +8; the last 6
     * bytes are not read here.
     */
    private static final long ENTRY_SIZE_BYTES = 18L;
    /**
     * 16 + 1024 × 18 = 18448 bytes. Mapping this much READ_WRITE grows a shorter file to this
     * size, zero-filled.
     */
    private static final long EXPECTED_HEADER_SIZE = HEADER_TABLE_START + (TOTAL_CHUNKS * ENTRY_SIZE_BYTES);

    private final FileChannel channel;
    private final Arena sharedArena;
    private final MemorySegment headerSegment;

    public AARFRegionFile(Path path) throws IOException {
        Objects.requireNonNull(path, "AARF file path cannot be null");
        this.channel = FileChannel.open(path, 
            StandardOpenOption.READ, 
            StandardOpenOption.WRITE, 
            StandardOpenOption.CREATE);
        
        // Use a shared arena so the header mapping can be accessed from multiple threads
        this.sharedArena = Arena.ofShared();
        try {
            this.headerSegment = channel.map(FileChannel.MapMode.READ_WRITE, 0, EXPECTED_HEADER_SIZE, sharedArena);

            initializeOrVerifyHeader();
        } catch (IOException | RuntimeException e) {
            // No caller gets this object to close, so the arena and channel are released here.
            close();
            throw e;
        }
    }

    private void initializeOrVerifyHeader() {
        // Read existing magic to detect malformed files or initialize freshly created files
        long magic = headerSegment.get(ValueLayout.JAVA_LONG_UNALIGNED, HEADER_OFFSET_MAGIC);
        // Also taken for an existing file whose first 8 bytes are zero; its entry table is left as
        // it is.
        if (magic == 0L) {
            // File is newly created or empty. Initialize header.
            headerSegment.set(ValueLayout.JAVA_LONG_UNALIGNED, HEADER_OFFSET_MAGIC, MAGIC_NUMBER);
            headerSegment.set(ValueLayout.JAVA_INT_UNALIGNED, HEADER_OFFSET_VERSION, FORMAT_VERSION);
            headerSegment.set(ValueLayout.JAVA_INT_UNALIGNED, HEADER_OFFSET_FLAGS, 0);
        } else if (magic != MAGIC_NUMBER) {
            throw new IllegalStateException("Invalid AARF magic number. Expected " + MAGIC_NUMBER + " but got " + magic);
        } else {
            // Verify version
            int version = headerSegment.get(ValueLayout.JAVA_INT_UNALIGNED, HEADER_OFFSET_VERSION);
            // Older and equal versions are accepted; only newer ones fail.
            if (version > FORMAT_VERSION) {
                throw new IllegalStateException("Unsupported AARF version. Max " + FORMAT_VERSION + ", got " + version);
            }
        }
    }

    /**
     * Maps the raw memory segment for a specific chunk.
     * Returns NULL if the chunk has not been written.
     */
    public MemorySegment readChunkSegment(int chunkX, int chunkZ, Arena confinedArena) throws IOException {
        // Masking wraps any coordinate into 0-31, e.g. chunkX -1 and chunkZ 2 give 31 + 64 = 95,
        // whose entry starts at 16 + 95 × 18 = 1726.
        int index = (chunkX & 31) + (chunkZ & 31) * 32;
        long entryOffset = HEADER_TABLE_START + (index * ENTRY_SIZE_BYTES);

        // Read data offset
        long dataOffset = headerSegment.get(ValueLayout.JAVA_LONG_UNALIGNED, entryOffset);
        // Offset 0 lies inside the header, so it marks an unwritten slot. The result is
        // MemorySegment.NULL, not a Java null.
        if (dataOffset == 0L) {
            return MemorySegment.NULL;
        }

        // Read compressed size
        int compressedSize = headerSegment.get(ValueLayout.JAVA_INT_UNALIGNED, entryOffset + 8L);
        if (compressedSize <= 0) {
            throw new IllegalStateException("Corrupt chunk entry: non-positive compressed size " + compressedSize);
        }

        // Map the payload segment specifically
        return channel.map(FileChannel.MapMode.READ_ONLY, dataOffset, compressedSize, confinedArena);
    }

    @Override
    public void close() throws IOException {
        // The arena is closed first to unmap the header; the finally still closes the channel if
        // that fails.
        try {
            sharedArena.close();
        } finally {
            channel.close();
        }
    }
}
