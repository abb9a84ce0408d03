package com.qualevel.scheduler;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adaptive Parallelism Controller.
 * Dynamically scales the thread target of the generation pool
 * based on system CPU load and chunk generation queue pressure.
 */
public final class AdaptiveParallelismController {
    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/AdaptiveParallelism");

    private final AtlasThreadPoolManager poolManager;
    private final ScheduledExecutorService monitorService;
    private final int maxThreads;

    // High and low thresholds for queue saturation
    private static final long HIGH_QUEUE_THRESHOLD = 500L;
    private static final long LOW_QUEUE_THRESHOLD = 50L;
    private static final double MAX_CPU_LOAD = 0.85; // Scale up if CPU is below 85%

    public AdaptiveParallelismController(AtlasThreadPoolManager poolManager) {
        this.poolManager = poolManager;

        // Cap at total cores minus 1 (at least 2) for systems with up to 4 cores,
        // or total cores otherwise.
        int logicalCores = Runtime.getRuntime().availableProcessors();
        // For example, 1 or 2 cores give 2, 4 cores give 3, and 8 cores give 8.
        if (logicalCores <= 4) {
            this.maxThreads = Math.max(2, logicalCores - 1);
        } else {
            this.maxThreads = logicalCores;
        }

        this.monitorService = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Atlas-ParallelismMonitor");
            // A daemon thread, so the monitor never keeps the JVM running.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Starts the background adaptive thread management loop (runs every 1 second).
     */
    public void start() {
        // One step at most per second. Each step rebuilds the generation pool.
        monitorService.scheduleAtFixedRate(this::evaluateParallelism, 1, 1, TimeUnit.SECONDS);
        LOGGER.info("Adaptive Parallelism Controller started.");
    }

    public void stop() {
        monitorService.shutdownNow();
    }

    private void evaluateParallelism() {
        try {
            long queued = poolManager.getGenerationQueuedCount();
            int currentTarget = poolManager.getGenerationThreadTarget();
            int baseCount = poolManager.baseThreadCount();

            // Get system CPU load info (available via Sun/Oracle OS beans)
            double systemCpuLoad = getSystemCpuLoad();

            // With CPU between 0.85 and 0.95 and a long queue, nothing changes. A negative load
            // reading counts as headroom.
            if (queued > HIGH_QUEUE_THRESHOLD && systemCpuLoad < MAX_CPU_LOAD) {
                // High queue pressure and CPU headroom available -> scale up
                if (currentTarget < maxThreads) {
                    poolManager.setGenerationThreadCount(currentTarget + 1);
                    LOGGER.debug("Scaling UP generation threads to {} (Queue: {}, CPU: {}%)", 
                        currentTarget + 1, queued, (int)(systemCpuLoad * 100));
                }
            } else if ((queued < LOW_QUEUE_THRESHOLD || systemCpuLoad > 0.95) && currentTarget > baseCount) {
                // Idle queue or high CPU saturation -> scale down by one, not below base count
                poolManager.setGenerationThreadCount(currentTarget - 1);
                LOGGER.debug("Scaling DOWN generation threads to {} (Queue: {}, CPU: {}%)", 
                    currentTarget - 1, queued, (int)(systemCpuLoad * 100));
            }
        } catch (Exception e) {
            LOGGER.error("Error evaluating parallel scaling", e);
        }
    }

    private double getSystemCpuLoad() {
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        if (osBean instanceof com.sun.management.OperatingSystemMXBean sunOsBean) {
            return sunOsBean.getCpuLoad();
        }
        // Without the extended bean, load reads as 0, so only queue length decides.
        return 0.0;
    }
}
