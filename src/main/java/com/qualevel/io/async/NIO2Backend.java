/*
 * Reads and writes files by Path through AsynchronousFileChannel, keeping one cached channel per
 * path and running completion callbacks on this backend's fixed daemon thread pool. Data is staged
 * in direct buffers, and buffers of the pool size are recycled after each operation. The
 * descriptor-based interface methods return failed futures, so callers must use the Path
 * overloads. Channels stay open until closeFile or shutdown; shutdown closes every cached channel
 * and then stops the executor.
 */
package com.qualevel.io.async;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NIO2 AsynchronousFileChannel backend.
 * Runs file I/O on a thread pool and returns CompletableFutures.
 *
 * <p>Completion is delivered through {@link java.nio.channels.CompletionHandler}
 * callbacks executed on this backend's thread pool.</p>
 */
public final class NIO2Backend implements AsyncIOBackend {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/NIO2");

    /**
     * Requests up to this size share recycled buffers; a larger request gets a one-off buffer of
     * exactly its size, which returnBuffer then drops because its capacity differs.
     */
    private static final int POOL_BUFFER_SIZE = 1 << 20; // 1MB per pooled buffer

    /**
     * Has no size limit, so it ends up holding as many buffers as were ever in use at once.
     */
    private final ConcurrentLinkedQueue<ByteBuffer> bufferPool = new ConcurrentLinkedQueue<>();

    private final ExecutorService executor;
    private final ConcurrentHashMap<Path, AsynchronousFileChannel> openChannels = new ConcurrentHashMap<>();

    public NIO2Backend(int threadCount) {
        // Daemon threads do not keep the JVM alive; newFixedThreadPool rejects a threadCount of
        // zero or less with IllegalArgumentException.
        this.executor = Executors.newFixedThreadPool(threadCount, r -> {
            Thread t = new Thread(r);
            t.setName("Atlas-NIO2-" + t.threadId());
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Example: size 4096 yields a 1MB pooled buffer limited to 4096 bytes, while size 2MB yields a
     * fresh 2MB buffer.
     */
    private ByteBuffer getBuffer(int size) {
        // For large requests, allocate directly
        if (size > POOL_BUFFER_SIZE) {
            return ByteBuffer.allocateDirect(size);
        }
        // For small requests, use pooled direct buffer at pool size
        ByteBuffer buf = bufferPool.poll();
        if (buf == null) {
            buf = ByteBuffer.allocateDirect(POOL_BUFFER_SIZE);
        }
        // clear resets the position and limit left by the buffer's previous use before the new
        // limit is applied.
        buf.clear().limit(size);
        return buf;
    }

    private void returnBuffer(ByteBuffer buf) {
        if (buf.capacity() == POOL_BUFFER_SIZE) {
            bufferPool.offer(buf);
        }
    }

    /**
     * Get or open a file channel for the given path.
     * A cached channel that has been closed is replaced by a newly opened one. Synchronized so
     * concurrent callers for one path share a single channel.
     */
    public synchronized AsynchronousFileChannel openFile(Path path) throws IOException {
        AsynchronousFileChannel existing = openChannels.get(path);
        if (existing != null && existing.isOpen()) {
            return existing;
        }
        // CREATE means a read of a path that does not exist creates an empty file instead of
        // failing.
        AsynchronousFileChannel channel = AsynchronousFileChannel.open(path,
                Set.of(StandardOpenOption.READ, StandardOpenOption.WRITE,
                        StandardOpenOption.CREATE), executor);
        openChannels.put(path, channel);
        return channel;
    }

    public CompletableFuture<byte[]> readAsync(Path path, long offset, int size) {
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        try {
            AsynchronousFileChannel channel = openFile(path);
            ByteBuffer directBuf = getBuffer(size);
            // The buffer is passed as the attachment so each handler gets it back and can return
            // it to the pool.
            channel.read(directBuf, offset, directBuf, new CompletionHandler<Integer, ByteBuffer>() {
                @Override
                public void completed(Integer bytesRead, ByteBuffer buf) {
                    // flip sets the limit to the bytes actually read, so a short read of 40 bytes
                    // near the end of the file yields a 40-byte array, and a read at or past the
                    // end yields an empty one.
                    buf.flip();
                    byte[] result = new byte[buf.remaining()];
                    buf.get(result);
                    // Returned only after the copy, since another operation may reuse the buffer
                    // once it is back in the pool.
                    returnBuffer(buf);
                    future.complete(result);
                }

                @Override
                public void failed(Throwable exc, ByteBuffer buf) {
                    LOGGER.error("Async read failed at offset {}: {}", offset, exc.getMessage());
                    returnBuffer(buf);
                    future.completeExceptionally(exc);
                }
            });
        } catch (IOException e) {
            // Only IOException from opening the channel is routed into the future; other
            // exceptions reach the caller directly.
            future.completeExceptionally(e);
        }
        return future;
    }

    public CompletableFuture<Void> writeAsync(Path path, byte[] data, long offset) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            AsynchronousFileChannel channel = openFile(path);
            ByteBuffer directBuf = getBuffer(data.length);
            // put leaves the position at data.length, and flip turns that into the limit, so
            // exactly the data bytes are written.
            directBuf.put(data);
            directBuf.flip();
            channel.write(directBuf, offset, directBuf, new CompletionHandler<Integer, ByteBuffer>() {
                @Override
                public void completed(Integer bytesWritten, ByteBuffer buf) {
                    returnBuffer(buf);
                    future.complete(null);
                }

                @Override
                public void failed(Throwable exc, ByteBuffer buf) {
                    LOGGER.error("Async write failed at offset {}: {}", offset, exc.getMessage());
                    returnBuffer(buf);
                    future.completeExceptionally(exc);
                }
            });
        } catch (IOException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    @Override
    public CompletableFuture<byte[]> readAsync(long fileDescriptor, long offset, int size) {
        // NIO2 uses Path, not raw FD. This is a convenience stub.
        // Real usage should call readAsync(Path, offset, size).
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("Use readAsync(Path, long, int) instead"));
    }

    /**
     * Like the read overload, this fails immediately without touching the executor or any channel.
     */
    @Override
    public CompletableFuture<Void> writeAsync(long fileDescriptor, byte[] data, long offset) {
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("Use writeAsync(Path, byte[], long) instead"));
    }

    @Override
    public String name() {
        return "NIO2";
    }

    public void closeFile(Path path) {
        // Removing the entry first means a later openFile for this path opens a new channel.
        AsynchronousFileChannel channel = openChannels.remove(path);
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException e) {
                LOGGER.warn("Error closing channel for {}: {}", path, e.getMessage());
            }
        }
    }

    @Override
    public void shutdown() {
        // Close errors are logged per channel, so one failure does not stop the remaining channels
        // from closing.
        openChannels.forEach((path, channel) -> {
            try {
                if (channel.isOpen()) {
                    channel.close();
                }
            } catch (IOException e) {
                LOGGER.warn("Error closing channel on shutdown: {}", e.getMessage());
            }
        });
        openChannels.clear();
        // shutdown lets tasks already queued finish but accepts no new ones.
        executor.shutdown();
    }
}
