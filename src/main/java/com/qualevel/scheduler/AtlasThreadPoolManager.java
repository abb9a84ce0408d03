package com.qualevel.scheduler;

import com.qualevel.config.AtlasConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central thread pool management.
 * <p>
 * Manages five independent executors:
 * <ul>
 *   <li><b>Generation FJP</b> — configured thread count, work-stealing</li>
 *   <li><b>IO virtual threads</b> — unbounded, for persistence operations</li>
 *   <li><b>Tier promotion/demotion</b> — 2 fixed daemon threads</li>
 *   <li><b>Urgent pool</b> — 1-2 threads for high-priority block events</li>
 *   <li><b>Lighting pool</b> — at least 2 threads for lighting calculations</li>
 * </ul>
 *
 */
public final class AtlasThreadPoolManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/ThreadPoolManager");

    /** Minimum threads for generation pool to guarantee useful parallelism */
    private static final int MINIMUM_GEN_THREADS = 2;
    /** Cores to reserve for vanilla server threads (main thread + network) */
    private static final int RESERVED_CORES = 2;
    /** Maximum time to wait for pool shutdown in seconds */
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 10;

    private final AtomicReference<ForkJoinPool> generationPoolRef;
    private final ExecutorService ioPool;
    private final ExecutorService promotionDemotionPool;
    private final ExecutorService urgentPool;
    private final ExecutorService lightingPool;

    /** The base generation thread count calculated at startup */
    private final int baseGenerationThreadCount;
    /** Currently configured generation thread pool target */
    private volatile int currentGenerationThreadTarget;

    public AtlasThreadPoolManager(AtlasConfig config) {
        int cores = Runtime.getRuntime().availableProcessors();
        // This base is both the starting size and the floor for adaptive scaling down.
        this.baseGenerationThreadCount = config.resolvedThreadCount();
        this.currentGenerationThreadTarget = baseGenerationThreadCount;

        // Work-stealing FJP for CPU-bound generation
        this.generationPoolRef = new AtomicReference<>(createNewGenerationPool(baseGenerationThreadCount));

        // Virtual threads for IO-bound persistence (unbounded — they're cheap)
        this.ioPool = Executors.newVirtualThreadPerTaskExecutor();

        // Lightweight tier promotion/demotion pool
        this.promotionDemotionPool = Executors.newFixedThreadPool(2,
                buildDaemonFactory("Atlas-Tier"));

        // Urgent pool for high-priority block events
        int urgentThreads = Math.max(1, Math.min(2, cores / 4));
        this.urgentPool = Executors.newFixedThreadPool(urgentThreads,
                buildDaemonFactory("Atlas-Urgent"));

        // For example, 8 cores give 2 threads and 16 give 4.
        int lightingThreads = Math.max(2, cores / 4);
        this.lightingPool = Executors.newFixedThreadPool(lightingThreads,
                buildDaemonFactory("Atlas-Light"));

        LOGGER.info("Thread pools created: gen={}, io=virtual, tier=2, urgent={}, lighting={}",
                baseGenerationThreadCount, urgentThreads, lightingThreads);
    }

    private static ForkJoinPool createNewGenerationPool(int parallelism) {
        return new ForkJoinPool(
                parallelism,
                buildFactory("Atlas-Gen"),
                (t, e) -> LOGGER.error("Uncaught in generation thread {}: {}",
                        t.getName(), e.getMessage(), e),
                false // LIFO mode for local tasks
        );
    }

    /**
     * Submits a generation task to the work-stealing pool.
     */
    public void submitGeneration(Runnable task) {
        // Reads the pool reference on every call, so submissions follow resizes. A pool that a
        // resize shut down after it was read rejects the task, which then goes to its successor.
        ForkJoinPool pool = generationPoolRef.get();
        try {
            pool.execute(task);
        } catch (RejectedExecutionException e) {
            if (generationPoolRef.get() == pool) throw e;
            generationPoolRef.get().execute(task);
        }
    }

    /**
     * Submits an IO task to a virtual thread.
     */
    public void submitIO(Runnable task) {
        ioPool.execute(task);
    }

    /**
     * Submits a tier transition task.
     */
    public void submitTierTransition(Runnable task) {
        promotionDemotionPool.execute(task);
    }

    /**
     * Submits an urgent block change event task.
     */
    public void submitUrgent(Runnable task) {
        urgentPool.execute(task);
    }

    /**
     * Submits a lighting calculation task.
     */
    public void submitLighting(Runnable task) {
        lightingPool.execute(task);
    }

    /**
     * Routes a task to the appropriate pool based on priority.
     */
    public void submitByPriority(ChunkPriority priority, Runnable task) {
        switch (priority) {
            // Only CRITICAL goes to the urgent pool. Every constant must be listed: this switch
            // has no default, so an unlisted priority would drop the task without error.
            case CRITICAL -> urgentPool.execute(task);
            case HIGH, NORMAL, BACKGROUND, IDLE -> submitGeneration(task);
        }
    }

    /**
     * @return the base generation thread count calculated at startup
     */
    public int baseThreadCount() {
        return baseGenerationThreadCount;
    }

    /**
     * @return the approximate active thread count in the generation pool
     */
    public int getGenerationActiveCount() {
        return generationPoolRef.get().getActiveThreadCount();
    }

    /**
     * @return the approximate queued task count in the generation pool
     */
    public long getGenerationQueuedCount() {
        return generationPoolRef.get().getQueuedTaskCount();
    }

    /**
     * Resizes the generation pool by swapping in a new pool with the target size.
     *
     * @param target target thread count
     */
    public void setGenerationThreadCount(int target) {
        // Floors at 2 whatever the caller passes. A swap happens only when the floored value
        // differs from the current target.
        int newTarget = Math.max(MINIMUM_GEN_THREADS, target);
        if (newTarget != currentGenerationThreadTarget) {
            // The target is written before the new pool exists, so readers can briefly see the new
            // target while the old pool still serves.
            this.currentGenerationThreadTarget = newTarget;
            
            // Perform active pool swap
            ForkJoinPool newPool = createNewGenerationPool(newTarget);
            // getAndSet publishes the new pool atomically, so later submissions go to it.
            ForkJoinPool oldPool = generationPoolRef.getAndSet(newPool);
            
            // Shutdown older pool. Already submitted tasks still run to completion.
            oldPool.shutdown();
            
            LOGGER.info("Resized generation pool to {} threads via active pool swapping", newTarget);
        }
    }

    /**
     * @return the configured generation thread target count
     */
    public int getGenerationThreadTarget() {
        return currentGenerationThreadTarget;
    }

    /**
     * Shuts down all pools gracefully with a 10-second timeout each.
     */
    public void shutdown() {
        LOGGER.info("Shutting down all thread pools...");
        // Only the current generation pool is awaited. Pools replaced by resizing were shut down
        // at the swap and are not waited for here.
        shutdownPool("generation", generationPoolRef.get());
        // Pools close one after another, so a full shutdown can take up to 50 seconds.
        shutdownPool("io", ioPool);
        shutdownPool("tier", promotionDemotionPool);
        shutdownPool("urgent", urgentPool);
        shutdownPool("lighting", lightingPool);
        LOGGER.info("All thread pools shut down");
    }

    private void shutdownPool(String name, ExecutorService pool) {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                LOGGER.warn("{} pool did not terminate in {}s — forcing",
                        name, SHUTDOWN_TIMEOUT_SECONDS);
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private static ForkJoinPool.ForkJoinWorkerThreadFactory buildFactory(String prefix) {
        AtomicInteger counter = new AtomicInteger(0);
        return pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory
                    .newThread(pool);
            // Each pool gets its own counter, so names restart at Atlas-Gen-0 after every resize.
            thread.setName(prefix + "-" + counter.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        };
    }

    private static ThreadFactory buildDaemonFactory(String prefix) {
        AtomicInteger counter = new AtomicInteger(0);
        return r -> {
            Thread thread = new Thread(r);
            thread.setName(prefix + "-" + counter.getAndIncrement());
            // Daemon threads never keep the JVM running.
            thread.setDaemon(true);
            return thread;
        };
    }
}
