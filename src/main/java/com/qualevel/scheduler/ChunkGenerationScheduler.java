/*
 * Accepts chunk generation work at five priorities and decides when each piece reaches the thread
 * pool. CRITICAL work goes both to the pool's urgent path and to a queue drained by the mid-tick
 * executor. HIGH and NORMAL go straight to the pool. BACKGROUND and IDLE wait in queues that tick
 * drains on each server tick, within a budget taken from the PID controller. Per-priority depth
 * counters rise on submit and fall in each task's completion callback, and shutdown makes later
 * submit and tick calls do nothing.
 */
package com.qualevel.scheduler;

import com.qualevel.api.QueueStatus;
import com.qualevel.config.AtlasConfig;
import com.qualevel.control.MetricsCollector;
import com.qualevel.scheduler.dag.ChunkDAGScheduler;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1923;
import net.minecraft.class_2806;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChunkGenerationScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Scheduler");
    private static final long NANOS_PER_MS = 1_000_000L;

    private final AtlasThreadPoolManager poolManager;
    private final ChunkTaskGraph taskGraph;
    private final AdaptiveThrottleController pidController;

    /**
     * Each queue holds a task from submit until its completion callback removes it; for BACKGROUND
     * and IDLE it is also where tasks wait to be handed to the pool.
     */
    private final ConcurrentLinkedQueue<ChunkGenerationTask> criticalQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ChunkGenerationTask> highQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ChunkGenerationTask> normalQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ChunkGenerationTask> backgroundQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ChunkGenerationTask> idleQueue = new ConcurrentLinkedQueue<>();

    private final ConcurrentLinkedQueue<Runnable> midTickCriticalQueue = new ConcurrentLinkedQueue<>();
    private final MidTickExecutor midTickExecutor;

    /**
     * Each depth falls only when a task finishes, so it also counts tasks already handed to the
     * pool but not yet done, and it can exceed the size of its queue.
     */
    private final AtomicInteger criticalDepth = new AtomicInteger();
    private final AtomicInteger highDepth = new AtomicInteger();
    private final AtomicInteger normalDepth = new AtomicInteger();
    private final AtomicInteger backgroundDepth = new AtomicInteger();
    private final AtomicInteger idleDepth = new AtomicInteger();

    private final AtomicBoolean backgroundAllowed = new AtomicBoolean(true);
    private final AtomicBoolean batchMode = new AtomicBoolean(false);
    /**
     * How many BACKGROUND tasks tick may hand to the pool per call; recomputed on every tick.
     */
    private volatile int backgroundBudget = 64;

    private volatile boolean running = true;

    /** Handed to each task and to the DAG scheduler; null until setMetrics. */
    private volatile MetricsCollector metrics;

    @Deprecated
    private final DynamicThrottle legacyThrottle;

    private final ChunkDAGScheduler dagScheduler;

    public ChunkDAGScheduler getDagScheduler() {
        return dagScheduler;
    }

    public void setBatchMode(boolean active) {
        batchMode.set(active);
        if (active) {
            LOGGER.info("Scheduler entered BATCH mode (prioritizing background pre-generation)");
        } else {
            LOGGER.info("Scheduler exited BATCH mode");
        }
    }

    public ChunkGenerationScheduler(AtlasThreadPoolManager poolManager, ChunkTaskGraph taskGraph,
            DynamicThrottle legacyThrottle, AtlasConfig config) {
        this(poolManager, taskGraph, legacyThrottle, new AdaptiveThrottleController(config));
    }

    public ChunkGenerationScheduler(AtlasThreadPoolManager poolManager, ChunkTaskGraph taskGraph,
            DynamicThrottle legacyThrottle) {
        // Builds the controller from the constant 45.0 instead of from a config.
        this(poolManager, taskGraph, legacyThrottle, new AdaptiveThrottleController(45.0));
    }

    public ChunkGenerationScheduler(AtlasThreadPoolManager poolManager, ChunkTaskGraph taskGraph,
            DynamicThrottle legacyThrottle, AdaptiveThrottleController pidController) {
        this.poolManager = poolManager;
        this.taskGraph = taskGraph;
        this.legacyThrottle = legacyThrottle;
        this.pidController = pidController;
        this.midTickExecutor = new MidTickExecutor(midTickCriticalQueue);
        this.dagScheduler = new ChunkDAGScheduler(poolManager::submitGeneration);
    }

    public void submit(class_1923 pos, class_2806 targetStatus,
            ChunkPriority priority, Runnable work) {
        if (!running)
            return;

        // The task reads metrics now, so tasks created before setMetrics keep a null collector.
        ChunkGenerationTask task = new ChunkGenerationTask(pos, targetStatus, priority, work);
        task.setMetrics(metrics);

        switch (priority) {
            case CRITICAL -> {
                task.setOnComplete(() -> {
                    criticalQueue.remove(task);
                    criticalDepth.decrementAndGet();
                });
                criticalQueue.add(task);
                criticalDepth.incrementAndGet();
                // The same task is offered twice, to the mid-tick queue and to the urgent pool;
                // compute's PENDING-to-RUNNING check makes whichever runs first do the work, and
                // the other returns at once.
                midTickCriticalQueue.add(task::compute);
                poolManager.submitUrgent(task::compute);
            }
            case HIGH -> {
                task.setOnComplete(() -> {
                    highQueue.remove(task);
                    highDepth.decrementAndGet();
                });
                highQueue.add(task);
                highDepth.incrementAndGet();
                poolManager.submitGeneration(task::compute);
            }
            case NORMAL -> {
                task.setOnComplete(() -> {
                    normalQueue.remove(task);
                    normalDepth.decrementAndGet();
                });
                normalQueue.add(task);
                normalDepth.incrementAndGet();
                poolManager.submitGeneration(task::compute);
            }
            // Not submitted here; the task waits until tick drains it within backgroundBudget.
            case BACKGROUND -> {
                task.setOnComplete(() -> {
                    backgroundQueue.remove(task);
                    backgroundDepth.decrementAndGet();
                });
                backgroundQueue.add(task);
                backgroundDepth.incrementAndGet();
            }
            // Drained by tick only when no BACKGROUND task is outstanding, and at most four per
            // tick.
            case IDLE -> {
                task.setOnComplete(() -> {
                    idleQueue.remove(task);
                    idleDepth.decrementAndGet();
                });
                idleQueue.add(task);
                idleDepth.incrementAndGet();
            }
        }
    }

    public void tick(MinecraftServer server) {
        if (!running)
            return;

        long totalNanos = 0;
        // The single reading from method_54834 is treated as nanoseconds and averaged over a
        // one-element array, so tickNanos equals it; 50,000,000 gives 50.0 mspt.
        long[] times = {server.method_54834()};
        for (long t : times)
            totalNanos += t;
        long tickNanos = times.length > 0 ? totalNanos / times.length : 0;

        double currentMspt = tickNanos / (double) NANOS_PER_MS;

        // Update backgroundBudget using the PID controller
        backgroundBudget = pidController.update(currentMspt);

        // BATCH MODE: prevent the controller from throttling us too much
        if (batchMode.get()) {
            // A controller result of 20 becomes 128, while 200 stays 200.
            backgroundBudget = Math.max(backgroundBudget, 128); // minimum throughput during batch mode
        }

        // The legacy throttle only stores this duration for its own acceptance checks.
        legacyThrottle.recordTickDuration(tickNanos);

        // When background work is paused, the budget is still updated, but neither the BACKGROUND
        // nor the IDLE queue is drained.
        if (!backgroundAllowed.get())
            return;

        if (backgroundBudget > 0) {
            // backgroundDepth can exceed the queue length because it includes running tasks;
            // drainQueue then stops early when poll returns null.
            int toDrain = Math.min(backgroundBudget, backgroundDepth.get());
            drainQueue(backgroundQueue, backgroundDepth, toDrain);
        }

        // Because backgroundDepth includes tasks still running in the pool, IDLE work waits until
        // every BACKGROUND task has finished, then takes at most min(4, budget), for example 3
        // when the budget is 3.
        if (backgroundDepth.get() == 0 && backgroundBudget > 0) {
            drainQueue(idleQueue, idleDepth, Math.min(4, backgroundBudget));
        }
    }

    /**
     * Runs queued CRITICAL work on the calling thread within budgetNanos and returns how many
     * tasks ran.
     */
    public int executeMidTick(long budgetNanos) {
        return midTickExecutor.execute(budgetNanos);
    }

    private void drainQueue(ConcurrentLinkedQueue<ChunkGenerationTask> queue,
            AtomicInteger depth, int maxDrain) {
        int drained = 0;
        ChunkGenerationTask task;
        // Depth is left unchanged here and drops in the task's completion callback, whose
        // queue.remove then finds nothing because poll already took the task.
        while (drained < maxDrain && (task = queue.poll()) != null) {
            poolManager.submitGeneration(task::compute);
            drained++;
        }
    }

    /**
     * Only the critical, normal and background depths go into QueueStatus; high and idle have
     * their own getters.
     */
    public QueueStatus getQueueStatus() {
        return new QueueStatus(
                criticalDepth.get(),
                normalDepth.get(),
                backgroundDepth.get());
    }

    public int getHighDepth() {
        return highDepth.get();
    }

    public int getIdleDepth() {
        return idleDepth.get();
    }

    public int getBackgroundBudget() {
        return backgroundBudget;
    }

    /**
     * Applies to the DAG scheduler and to tasks submitted after this call.
     */
    public void setMetrics(MetricsCollector metrics) {
        this.metrics = metrics;
        dagScheduler.setMetrics(metrics);
    }

    public void setBackgroundAllowed(boolean allowed) {
        backgroundAllowed.set(allowed);
        if (!allowed) {
            LOGGER.debug("Background generation paused by Governor");
        }
    }

    public boolean isBackgroundAllowed() {
        return backgroundAllowed.get();
    }

    public ChunkTaskGraph getTaskGraph() {
        return taskGraph;
    }

    public AdaptiveThrottleController getPidController() {
        return pidController;
    }

    @Deprecated
    public DynamicThrottle getThrottle() {
        return legacyThrottle;
    }

    public MidTickExecutor getMidTickExecutor() {
        return midTickExecutor;
    }

    public AtlasThreadPoolManager getPoolManager() {
        return poolManager;
    }

    /**
     * Tasks still waiting in these queues are dropped without running; work already handed to the
     * pool is not recalled here.
     */
    public void shutdown() {
        running = false;
        criticalQueue.clear();
        highQueue.clear();
        normalQueue.clear();
        backgroundQueue.clear();
        idleQueue.clear();
        midTickCriticalQueue.clear();
        dagScheduler.shutdown();
        LOGGER.info("Scheduler shut down");
    }
}
