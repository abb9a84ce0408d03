package com.qualevel.io;

import com.qualevel.config.AtlasConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dedicated thread pool for asynchronous I/O operations.
 *
 * <p>Separates I/O threads from worldgen threads. I/O threads handle:</p>
 * <ul>
 *   <li>Reading chunks from disk (AsyncChunkReader)</li>
 *   <li>Writing chunks to disk (AsyncChunkWriter, via WriteBehindBuffer)</li>
 * </ul>
 *
 * <p>Auto-sizing: I/O threads = max(1, min(4, cpuCores / 4)).</p>
 */
public final class IOThreadPool {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/IO");

    /** Minimum I/O threads. */
    private static final int MIN_THREADS = 1;

    /** Maximum I/O threads. */
    private static final int MAX_THREADS = 4;

    /** Thread count divisor (cpuCores / 4). */
    private static final int DIVISOR = 4;

    /** How long to wait for I/O tasks to complete during shutdown. */
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 30;

    private final ExecutorService executor;
    private final int threadCount;

    /**
     * Creates a new IOThreadPool with the given thread count.
     *
     * @param threadCount the number of I/O threads (must be at least 1)
     * @throws IllegalArgumentException if threadCount is less than 1
     */
    public IOThreadPool(int threadCount) {
        // Checked here so the error message includes the rejected count.
        if (threadCount < 1) {
            throw new IllegalArgumentException("I/O thread count must be at least 1, got " + threadCount);
        }
        this.threadCount = threadCount;
        // Daemon threads do not keep the JVM alive. Queued writes only finish if shutdown() is
        // called and waits for them.
        this.executor = Executors.newFixedThreadPool(threadCount, r -> {
            Thread t = new Thread(r);
            t.setName("Atlas-IO-" + t.threadId());
            t.setDaemon(true);
            return t;
        });
        LOGGER.info("I/O thread pool created: {} threads", threadCount);
    }

    /**
     * Creates an IOThreadPool from configuration.
     *
     * @param config the atlas configuration
     * @return a new IOThreadPool sized to config.ioThreads
     */
    public static IOThreadPool create(AtlasConfig config) {
        // A config.ioThreads value below 1 makes the constructor throw.
        return new IOThreadPool(config.ioThreads);
    }

    /**
     * Creates an IOThreadPool with auto-calculated thread count.
     *
     * <p>{@code max(MIN_THREADS, min(MAX_THREADS, cpuCores / DIVISOR))}</p>
     *
     * @return a new auto-sized IOThreadPool
     */
    public static IOThreadPool createAutoSized() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Examples: 8 cores give 8/4 = 2 threads. 2 cores give 0, raised to 1. 32 cores give 8,
        // capped at 4.
        int size = Math.max(MIN_THREADS, Math.min(MAX_THREADS, cores / DIVISOR));
        return new IOThreadPool(size);
    }

    /**
     * Submits a task to the I/O thread pool.
     *
     * @param task the task to execute
     */
    public void submit(Runnable task) {
        // The returned Future is discarded, so an exception thrown by a task is never logged here.
        // Tasks must report their own failures, as the reader and writer do.
        executor.submit(task);
    }

    /**
     * Returns the number of I/O threads.
     *
     * @return thread count
     */
    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Initiates an orderly shutdown of the I/O thread pool.
     *
     * <p>Waits up to {@link #SHUTDOWN_TIMEOUT_SECONDS} for in-flight tasks to complete.</p>
     */
    public void shutdown() {
        LOGGER.info("Shutting down I/O thread pool...");
        // No new tasks are accepted after this, but already queued tasks still run.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                LOGGER.warn("I/O pool did not terminate in {}s — forcing shutdown. DATA MAY BE LOST.", SHUTDOWN_TIMEOUT_SECONDS);
                // shutdownNow interrupts running tasks and drops queued ones, which is why data
                // may be lost.
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.error("I/O shutdown interrupted — forcing immediate shutdown. DATA MAY BE LOST.");
            executor.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        LOGGER.info("I/O thread pool shut down");
    }
}
