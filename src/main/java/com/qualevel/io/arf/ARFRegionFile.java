package com.qualevel.io.arf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ARF region file.
 *
 * <p>Keeps the header and offset table in memory and reads and writes
 * chunk blobs through a file channel.
 *
 * <h3>File Layout</h3>
 * <pre>
 * [0]          ARFHeader (32 bytes)
 * [32]         offset_table (1024 × 8 bytes = 8192 bytes)
 * [8224]       data region (variable-length chunk blobs)
 * </pre>
 */
public final class ARFRegionFile implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/ARF");

    private final Path filePath;
    private final FileChannel channel;
    private final int regionX;
    private final int regionZ;

    // In-memory header and offset table (always kept in memory for fast access)
    private ByteBuffer headerBuffer;
    /**
     * Blobs are only ever appended; a later write to the same slot repoints it and leaves the old
     * bytes in the file.
     */
    private long nextWriteOffset;

    private ARFRegionFile(Path filePath, FileChannel channel, int regionX, int regionZ) {
        this.filePath = filePath;
        this.channel = channel;
        this.regionX = regionX;
        this.regionZ = regionZ;
    }

    /**
     * Creates a new ARF region file.
     *
     * @param filePath the file path (.arf)
     * @param regionX  region X coordinate
     * @param regionZ  region Z coordinate
     * @return an open ARFRegionFile
     * @throws IOException on I/O errors
     */
    public static ARFRegionFile create(Path filePath, int regionX, int regionZ) throws IOException {
        // No TRUNCATE_EXISTING: an existing file keeps its length, but its header and table are
        // overwritten and appending restarts at DATA_START (8224).
        FileChannel channel = FileChannel.open(filePath,
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE);

        ARFRegionFile file = new ARFRegionFile(filePath, channel, regionX, regionZ);
        file.initializeNewFile();
        return file;
    }

    /**
     * Opens an existing ARF region file, or creates it if it does not exist.
     *
     * @param filePath the file path
     * @param regionX  region X coordinate
     * @param regionZ  region Z coordinate
     * @return an open ARFRegionFile
     * @throws IOException on I/O errors (including corruption)
     */
    public static ARFRegionFile open(Path filePath, int regionX, int regionZ) throws IOException {
        // A missing file gets a fresh header here instead of failing the magic check.
        if (!filePath.toFile().exists()) {
            return create(filePath, regionX, regionZ);
        }

        FileChannel channel = FileChannel.open(filePath,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE);

        ARFRegionFile file = new ARFRegionFile(filePath, channel, regionX, regionZ);
        try {
            file.loadHeader();
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        return file;
    }

    /**
     * Initializes a new ARF file with an empty header and offset table.
     */
    private void initializeNewFile() throws IOException {
        // Allocate a full header-sized buffer
        int totalHeaderSize = ARFHeader.DATA_START;
        // All header fields are little-endian on disk because of this buffer's order.
        headerBuffer = ByteBuffer.allocateDirect(totalHeaderSize).order(ByteOrder.LITTLE_ENDIAN);

        // Zero out the header and offset table
        for (int i = 0; i < totalHeaderSize; i++) {
            headerBuffer.put(i, (byte) 0);
        }

        // Write the header
        ARFHeader.writeHeader(headerBuffer, regionX, regionZ, 0, (short) 0);

        // Write to file
        headerBuffer.position(0).limit(totalHeaderSize);
        channel.write(headerBuffer, 0);

        nextWriteOffset = ARFHeader.DATA_START;
    }

    /**
     * Loads the header from an existing file.
     */
    private void loadHeader() throws IOException {
        int totalHeaderSize = ARFHeader.DATA_START;
        headerBuffer = ByteBuffer.allocateDirect(totalHeaderSize).order(ByteOrder.LITTLE_ENDIAN);

        headerBuffer.position(0).limit(totalHeaderSize);
        // A file shorter than 8224 bytes fills only part of the buffer; the rest stays zero, so
        // those slots read as empty.
        channel.read(headerBuffer, 0);

        // Verify magic (absolute read at offset 0)
        long magic = ARFHeader.readMagic(headerBuffer);
        if (magic != ARFHeader.MAGIC) {
            throw new IOException("Invalid ARF magic: " + Long.toHexString(magic));
        }

        // New data is appended after the current end of the file.
        nextWriteOffset = channel.size();
    }

    /**
     * Writes a chunk blob to the file.
     *
     * @param localX      local X (0-31)
     * @param localZ      local Z (0-31)
     * @param chunkBlob   the chunk data
     * @throws IOException on I/O errors
     */
    public void writeChunk(int localX, int localZ, byte[] chunkBlob) throws IOException {
        // Coordinates outside 0-31 wrap through chunkSlotIndex rather than failing.
        int slotIndex = ARFHeader.chunkSlotIndex(localX, localZ);

        // Write the chunk data
        long writeOffset = nextWriteOffset;
        int blobSize = chunkBlob.length;

        // Wrap the blob in a buffer and write it at writeOffset
        ByteBuffer blobBuffer = ByteBuffer.allocateDirect(blobSize).order(ByteOrder.LITTLE_ENDIAN);
        blobBuffer.put(chunkBlob);
        blobBuffer.flip();
        // The blob is written before its table entry is updated, so a failure here leaves the slot
        // on its previous data.
        channel.write(blobBuffer, writeOffset);

        // Update offset table at the correct file offset
        boolean newSlot = ARFHeader.readChunkDataOffset(headerBuffer, slotIndex) == 0;
        ARFHeader.writeChunkOffset(headerBuffer, slotIndex, writeOffset, blobSize);
        int entryOffset = ARFHeader.offsetTableEntryOffset(slotIndex);
        ByteBuffer entrySlice = headerBuffer.slice(entryOffset, ARFHeader.OFFSET_TABLE_ENTRY_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN);
        // Only this slot's 8 bytes are written; the slice has its own position, so headerBuffer is
        // not moved.
        channel.write(entrySlice, entryOffset);

        // Update tracking state
        nextWriteOffset = writeOffset + blobSize;
        int chunkCount = ARFHeader.readChunkCount(headerBuffer);
        // The count changes only in memory; it reaches disk with syncMetadata or close.
        headerBuffer.putInt(ARFHeader.CHUNK_COUNT_OFFSET, newSlot ? chunkCount + 1 : chunkCount);
    }

    /**
     * Reads a chunk blob from the file.
     *
     * @param localX   local X (0-31)
     * @param localZ   local Z (0-31)
     * @return the stored chunk data, or null if the chunk is not present
     * @throws IOException on I/O errors
     */
    public byte[] readChunk(int localX, int localZ) throws IOException {
        int slotIndex = ARFHeader.chunkSlotIndex(localX, localZ);

        long dataOffset = ARFHeader.readChunkDataOffset(headerBuffer, slotIndex);
        int dataSize = ARFHeader.readChunkDataSize(headerBuffer, slotIndex);

        // Offset 0 can never hold a blob, since data starts at 8224.
        if (dataOffset == 0 || dataSize == 0) {
            return null; // Chunk not present
        }

        // Read the chunk blob
        ByteBuffer readBuf = ByteBuffer.allocateDirect(dataSize).order(ByteOrder.LITTLE_ENDIAN);
        channel.read(readBuf, dataOffset);
        readBuf.flip();

        byte[] result = new byte[dataSize];
        readBuf.get(result);
        return result;
    }

    /**
     * Returns true if the chunk at the given coordinates exists in the file.
     */
    public boolean hasChunk(int localX, int localZ) {
        int slotIndex = ARFHeader.chunkSlotIndex(localX, localZ);
        return ARFHeader.readChunkDataOffset(headerBuffer, slotIndex) != 0;
    }

    /**
     * Syncs the header and offset table to disk, preserving the data region.
     * Only writes the header portion (32 + 8192 bytes) to avoid overwriting
     * any chunk data that has been appended.
     */
    public void syncMetadata() throws IOException {
        // Writes the whole header, including the chunk count that writeChunk keeps only in memory.
        ByteBuffer headerSlice = headerBuffer.slice(0, ARFHeader.DATA_START).order(ByteOrder.LITTLE_ENDIAN);
        channel.write(headerSlice, 0);
        // Passing true also flushes file metadata such as the size.
        channel.force(true);
    }

    public int getRegionX() { return regionX; }
    public int getRegionZ() { return regionZ; }

    @Override
    public void close() throws IOException {
        try {
            // A sync failure is logged rather than thrown, and the channel is still closed.
            syncMetadata();
        } catch (IOException e) {
            LOGGER.warn("Failed to sync ARF metadata on close: {}", e.getMessage());
        }
        channel.close();
    }
}
