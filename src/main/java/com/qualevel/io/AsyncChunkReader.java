package com.qualevel.io;

import com.qualevel.core.IngeniumSafetySystem;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2867;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async chunk reader.
 *
 * <p>This class wraps an existing {@link class_2867} (RegionFileStorage)
 * to provide non-blocking async reads. All file I/O happens on the I/O thread pool.</p>
 */
public final class AsyncChunkReader {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/IO/Reader");

    private final IOThreadPool ioPool;

    /**
     * Creates a new AsyncChunkReader.
     *
     * @param ioPool the I/O thread pool for background work
     */
    public AsyncChunkReader(IOThreadPool ioPool) {
        this.ioPool = ioPool;
    }

    /**
     * Asynchronously reads a chunk's NBT data from the given storage backend.
     *
     * <p>The read is submitted to the I/O thread pool and the calling thread is not blocked.
     * Failures are reported and complete the future with an empty result.</p>
     *
     * @param storage the underlying storage (e.g., RegionFileStorage)
     * @param pos     the chunk position to read
     * @return future completing with the NBT compound, or empty if the chunk doesn't exist or the read failed
     */
    public CompletableFuture<Optional<class_2487>> readChunk(
            class_2867 storage, class_1923 pos) {
        // IOThreadPool.submit only takes a Runnable, so the task completes this future itself.
        // Nothing else ever completes it.
        CompletableFuture<Optional<class_2487>> future = new CompletableFuture<>();

        // If the pool has been shut down, submit throws RejectedExecutionException on the calling
        // thread and no future is returned.
        ioPool.submit(() -> {
            try {
                class_2487 tag = storage.method_17911(pos);
                // A null tag means no chunk is stored at pos and maps to an empty result.
                future.complete(Optional.ofNullable(tag));
            } catch (Throwable t) {
                IngeniumSafetySystem.reportFailure("AsyncChunkReader:readChunk@" + pos, t);
                future.complete(Optional.empty());
            }
        });

        return future;
    }
}
