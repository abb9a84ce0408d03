/*
 * Answers governor bridge calls by reading from the scheduler and metrics collector passed in at
 * construction. It keeps no other state. Queue depth and background permission go to the
 * scheduler, and the background budget goes to the scheduler's throttle controller. IO depth, tier
 * counts, throughput, off-heap bytes and status durations come from the metrics collector.
 */
package com.qualevel.bridge;

import com.qualevel.api.AtlasGovernorBridge;
import com.qualevel.api.IOStatus;
import com.qualevel.api.QueueStatus;
import com.qualevel.control.MetricsCollector;
import com.qualevel.scheduler.AdaptiveThrottleController;
import com.qualevel.scheduler.ChunkGenerationScheduler;

import java.util.Map;

/**
 * Central implementation of the AtlasGovernorBridge API.
 * Exposes ATLAS internals to Ingenium Governor.
 */
public final class AtlasGovernorBridgeImpl implements AtlasGovernorBridge {
    
    private final ChunkGenerationScheduler scheduler;
    private final MetricsCollector metrics;

    public AtlasGovernorBridgeImpl(ChunkGenerationScheduler scheduler, MetricsCollector metrics) {
        this.scheduler = scheduler;
        this.metrics = metrics;
    }

    @Override
    public QueueStatus getQueueStatus() {
        return scheduler.getQueueStatus();
    }

    @Override
    public void setBackgroundGenerationAllowed(boolean allowed) {
        scheduler.setBackgroundAllowed(allowed);
    }

    @Override
    public IOStatus getIOStatus() {
        // The long queue depth is narrowed to int by a plain cast. The flush estimate is always
        // reported as 0.
        return new IOStatus((int) metrics.getIOQueueDepth(), 0);
    }

    @Override
    public int getPidBackgroundBudget() {
        // The budget is read from the controller on each call, so it reflects the controller's
        // latest output.
        AdaptiveThrottleController pid = scheduler.getPidController();
        return pid.getAllowedBackgroundTasks();
    }

    @Override
    public int[] getHocsTierDistribution() {
        long hotCount = metrics.getHotChunkCount();
        long warmCount = metrics.getWarmChunkCount();
        long coldCount = metrics.getColdChunkCount();
        
        // Each long count is narrowed by a plain cast, which keeps only its low 32 bits. Array
        // order is hot, warm, cold.
        return new int[] { (int) hotCount, (int) warmCount, (int) coldCount };
    }

    @Override
    public double getGeneratorThroughput() {
        return metrics.getGenerationThroughput();
    }

    // ── Extended Ingenium Bridge Methods ─────────────────────────────────────
    
    /**
     * @return current depth of the total generation queues
     */
    public int getGenerationQueueDepth() {
        // Sums the three depths of a single snapshot, so they are consistent with each other.
        return scheduler.getQueueStatus().totalDepth();
    }
    
    /**
     * @return total off-heap memory allocated
     */
    public long getOffHeapBytesAllocated() {
        return metrics.getOffHeapAllocatedBytes();
    }
    
    /**
     * @return Map of status names to average durations
     */
    public Map<String, Double> getAverageStatusDurations() {
        return metrics.getAverageStatusDurations();
    }
}
