package com.qualevel.scheduler;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around ForkJoinPool providing work-stealing concurrency for the
 * generation pipeline. Uses daemon threads with custom factory, named
 * "Atlas-Gen-N" for debugging.
 *
 * {@link #createAutoSized()} sizes the pool to availableProcessors - 2
 * with a minimum of 2 threads.
 */
public final class AtlasThreadPool {
    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/ThreadPool");

    /** Minimum threads to guarantee useful parallelism */
    private static final int MINIMUM_THREADS = 2;

    /** Cores to reserve for vanilla server threads (main thread + network) */
    private static final int RESERVED_CORES = 2;

    /** Maximum time to wait for pool shutdown in seconds */
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 10;

    private final ForkJoinPool pool;
    private final int threadCount;

    /**
     * Creates a new thread pool with the specified parallelism.
     *
     * @param threadCount number of worker threads (must be >= MINIMUM_THREADS)
     */
    public AtlasThreadPool(int threadCount) {
        // The minimum applies to direct construction as well as to createAutoSized.
        if (threadCount < MINIMUM_THREADS) {
            throw new IllegalArgumentException(
                "Thread count must be at least " + MINIMUM_THREADS + ", got " + threadCount);
        }

        this.threadCount = threadCount;
        this.pool = new ForkJoinPool(
            threadCount,
            buildFactory(),
            this::handleUncaughtException,
            true // asyncMode: FIFO work stealing (better for independent tasks like chunk gen)
        );

        LOGGER.info("Generation thread pool created: {} threads (work-stealing, async FIFO)", threadCount);
    }

    /**
     * Creates a pool sized to CPU count with reserved cores subtracted.
     * Equivalent to: max(processors - 2, 2)
     */
    public static AtlasThreadPool createAutoSized() {
        int cores = Runtime.getRuntime().availableProcessors();
        // For example, 8 cores give 6 threads, and 4 or fewer cores give 2.
        int size = Math.max(MINIMUM_THREADS, cores - RESERVED_CORES);
        return new AtlasThreadPool(size);
    }

    /**
     * Submits a task for async execution.
     *
     * @param task the task to run
     * @return the submitted task
     */
    public <T> ForkJoinTask<T> submit(ForkJoinTask<T> task) {
        return pool.submit(task);
    }

    /**
     * Submits a runnable for async execution; an exception it throws reaches the pool's handler.
     */
    public void submit(Runnable task) {
        pool.execute(task);
    }

    /**
     * Executes a task without returning a future (fire-and-forget).
     */
    public void execute(ForkJoinTask<?> task) {
        pool.execute(task);
    }

    /**
     * Returns the configured thread count.
     */
    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Returns the approximate number of currently active (non-idle) threads.
     */
    public int getActiveThreadCount() {
        return pool.getActiveThreadCount();
    }

    /**
     * Returns the approximate number of tasks queued but not yet started.
     */
    public int getQueuedTaskCount() {
        // Narrowed from long, so counts beyond Integer.MAX_VALUE would wrap.
        return (int) pool.getQueuedTaskCount();
    }

    /**
     * Returns whether the pool has been shut down.
     */
    public boolean isShutdown() {
        return pool.isShutdown();
    }

    /**
     * Initiates an orderly shutdown. Waits for in-flight tasks to complete
     * up to {@link #SHUTDOWN_TIMEOUT_SECONDS}, then force-shuts down.
     */
    public void shutdown() {
        LOGGER.info("Shutting down generation thread pool...");
        // shutdown rejects new tasks but lets queued and running ones finish. shutdownNow, after
        // 10 seconds, interrupts workers and discards tasks still queued.
        pool.shutdown();
        try {
            if (!pool.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                LOGGER.warn("Pool did not terminate in {}s — forcing shutdown",
                    SHUTDOWN_TIMEOUT_SECONDS);
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            // Restores the interrupt flag so callers further up still see it.
            Thread.currentThread().interrupt();
        }
        LOGGER.info("Generation thread pool shut down");
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private static ForkJoinPool.ForkJoinWorkerThreadFactory buildFactory() {
        return pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory
                .newThread(pool);
            // The name reuses the worker's pool index.
            thread.setName("Atlas-Gen-" + thread.getPoolIndex());
            // Daemon workers never keep the JVM alive after the server stops.
            thread.setDaemon(true);
            return thread;
        };
    }

    private void handleUncaughtException(Thread thread, Throwable throwable) {
        // Only failures that escape a worker reach here, such as those of runnables sent through
        // submit. Tasks sent through submit(ForkJoinTask) keep their exception in the returned task.
        LOGGER.error("Uncaught exception in generation thread {}: {}",
            thread.getName(), throwable.getMessage(), throwable);
    }
}
