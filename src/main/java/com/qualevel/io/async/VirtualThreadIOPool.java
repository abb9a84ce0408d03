package com.qualevel.io.async;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Virtual thread pool for non-blocking I/O submission.
 * Uses a virtual-thread-per-task executor.
 *
 * <p>I/O operations are submitted as tasks to virtual threads,
 * so blocking waiters do not tie up platform threads.</p>
 */
public final class VirtualThreadIOPool {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/VirtualIO");

    private final ExecutorService executor;
    private final AtomicLong submittedTasks = new AtomicLong(0);
    private final AtomicLong completedTasks = new AtomicLong(0);
    private final AtomicLong failedTasks = new AtomicLong(0);
    /**
     * Volatile so a shutdown from one thread is seen by all submitting threads.
     */
    private volatile boolean shutdown = false;

    public VirtualThreadIOPool(String name) {
        // Each task gets its own virtual thread. The name argument is only used in the log line
        // below.
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        LOGGER.info("Virtual thread I/O pool '{}' initialized", name);
    }

    public VirtualThreadIOPool() {
        this("atlas-io");
    }

    /**
     * Submit a blocking I/O operation as a virtual thread.
     *
     * @param task the I/O operation to execute
     * @param <T>  result type
     * @return a future for the result
     */
    public <T> CompletableFuture<T> submitRead(Callable<T> task) {
        // After shutdown, callers get a failed future rather than an exception.
        if (shutdown) {
            return CompletableFuture.failedFuture(new IllegalStateException("Pool is shut down"));
        }

        // Counted before the task runs, so pendingTasks includes tasks that are queued or still
        // running.
        submittedTasks.incrementAndGet();
        return CompletableFuture.supplyAsync(() -> {
            try {
                T result = task.call();
                completedTasks.incrementAndGet();
                return result;
            } catch (Throwable t) {
                failedTasks.incrementAndGet();
                LOGGER.error("Virtual I/O read task failed", t);
                // Wrapping is needed because a Callable may throw checked exceptions. Through
                // supplyAsync the future fails with a CompletionException around this
                // RuntimeException, so the original cause sits two levels down.
                throw new RuntimeException(t);
            }
        }, executor);
    }

    /**
     * Submit a blocking write operation as a virtual thread.
     *
     * @param task the write operation to execute
     * @return a future that completes when the write is done
     */
    public CompletableFuture<Void> submitWrite(Runnable task) {
        if (shutdown) {
            return CompletableFuture.failedFuture(new IllegalStateException("Pool is shut down"));
        }

        submittedTasks.incrementAndGet();
        return CompletableFuture.runAsync(() -> {
            try {
                task.run();
                completedTasks.incrementAndGet();
            } catch (Throwable t) {
                failedTasks.incrementAndGet();
                LOGGER.error("Virtual I/O write task failed", t);
                // Same double wrapping as reads, so the original cause sits two levels down.
                throw new RuntimeException(t);
            }
        }, executor);
    }

    /**
     * Shutdown the pool.
     */
    public void shutdown() {
        // Set the flag before stopping the executor so new submissions fail fast. Tasks already
        // submitted still run to completion.
        shutdown = true;
        LOGGER.info("Shutting down virtual I/O pool ({} submitted, {} completed, {} failed)",
                submittedTasks.get(), completedTasks.get(), failedTasks.get());
        executor.shutdown();
    }

    /**
     * Force shutdown.
     */
    public void shutdownNow() {
        shutdown = true;
        // Running virtual threads are interrupted. A task that throws on interrupt is counted as
        // failed.
        executor.shutdownNow();
    }

    /** Number of tasks submitted to this pool. */
    public long submittedTasks() { return submittedTasks.get(); }

    /** Number of tasks that completed successfully. */
    public long completedTasks() { return completedTasks.get(); }

    /** Number of tasks that failed with an exception. */
    public long failedTasks() { return failedTasks.get(); }

    /** Whether the pool has been shut down. */
    public boolean isShutdown() { return shutdown; }

    /** Current number of pending tasks (submitted - completed - failed). */
    public long pendingTasks() { return submittedTasks.get() - completedTasks.get() - failedTasks.get(); }
}
