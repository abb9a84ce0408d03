package com.qualevel.io.recovery;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import net.minecraft.class_1923;

/**
 * Synchronous Write-Ahead Log (WAL) manager with sequential append.
 */
public final class ChunkWalManager implements AutoCloseable {
    private final Path walPath;
    private final FileChannel channel;
    private long sequenceNumber = 0L;

    public ChunkWalManager(Path regionPath) throws IOException {
        Objects.requireNonNull(regionPath, "Region path cannot be null");
        // For region file r.0.0.mca the log is r.0.0.mca.wal in the same directory.
        this.walPath = regionPath.resolveSibling(regionPath.getFileName() + ".wal");
        // CREATE keeps an existing log instead of truncating it, and APPEND puts every write at
        // the end of the file.
        this.channel = FileChannel.open(walPath, 
            StandardOpenOption.CREATE, 
            StandardOpenOption.WRITE, 
            StandardOpenOption.APPEND);
    }

    /**
     * Appends a chunk serialization block to the WAL.
     */
    public synchronized void writeEntry(class_1923 pos, byte[] chunkData) throws IOException {
        // The checksum covers only the chunk bytes, not the header fields.
        int checksum = ChunkChecksum.compute(chunkData);
        // Entry format:
        // [8 bytes] Sequence Number
        // [4 bytes] Chunk X
        // [4 bytes] Chunk Z
        // [8 bytes] Timestamp
        // [4 bytes] Data Length
        // [N bytes] Compressed Chunk Data
        // [4 bytes] CRC32C Checksum
        int entrySize = 8 + 4 + 4 + 8 + 4 + chunkData.length + 4;
        // The fixed fields take 32 bytes, so a 1000-byte chunk gives a 1032-byte entry. All fields
        // are big-endian, the ByteBuffer default.
        ByteBuffer buffer = ByteBuffer.allocateDirect(entrySize);
        
        // Numbering starts at 1 for each new manager, even when the log file already holds
        // entries.
        buffer.putLong(++sequenceNumber);
        buffer.putInt(pos.field_9181);
        buffer.putInt(pos.field_9180);
        buffer.putLong(System.currentTimeMillis());
        buffer.putInt(chunkData.length);
        buffer.put(chunkData);
        buffer.putInt(checksum);
        
        buffer.flip();
        // A single write may store fewer bytes than remain, so loop until the buffer is drained.
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
        // Forces the entry's content to disk before returning; file metadata need not be flushed.
        channel.force(false); // fsync to ensure sequential append persistence
    }

    /**
     * Closes the WAL channel and deletes the WAL file.
     */
    public void flushAndClean() throws IOException {
        // After this the channel is closed, so later writeEntry calls fail.
        channel.close();
        if (Files.exists(walPath)) {
            Files.delete(walPath);
        }
    }

    @Override
    public void close() throws IOException {
        // Unlike flushAndClean, this leaves the log file on disk.
        if (channel.isOpen()) {
            channel.close();
        }
    }
}
