package com.qualevel.io.async;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronous fallback backend, used when the platform is not recognized
 * or when explicitly configured.
 * Runs its operations on a thread pool and returns CompletableFutures.
 *
 * <p>Reads and writes are stubs: no file access is performed.</p>
 */
public final class SyncFallbackBackend implements AsyncIOBackend {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/SyncIO");

    private final ExecutorService executor;

    public SyncFallbackBackend(int threadCount) {
        // Daemon threads, so this pool never keeps the JVM alive.
        this.executor = Executors.newFixedThreadPool(threadCount, r -> {
            Thread t = new Thread(r);
            t.setName("Atlas-SyncIO-" + t.threadId());
            t.setDaemon(true);
            return t;
        });
        LOGGER.info("Using synchronous I/O fallback with {} threads", threadCount);
    }

    @Override
    public CompletableFuture<byte[]> readAsync(long fileDescriptor, long offset, int size) {
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        // The result is produced on a pool thread so callers get the same asynchronous completion
        // as a real backend.
        executor.execute(() -> {
            try {
                // No read is performed; yields a zero-filled buffer of the requested size
                future.complete(new byte[size]);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<Void> writeAsync(long fileDescriptor, byte[] data, long offset) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                // No data is written; the future just completes
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    @Override
    public String name() {
        return "SyncFallback";
    }

    @Override
    public void shutdown() {
        // Queued tasks still run. A later readAsync or writeAsync throws
        // RejectedExecutionException in the caller's thread instead of returning a future.
        executor.shutdown();
    }
}
