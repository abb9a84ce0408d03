package com.qualevel.control;

import com.qualevel.config.AtlasConfig;
import com.qualevel.io.compression.CompressionMode;
import com.qualevel.memory.HOCSArenaManager;
import com.qualevel.scheduler.AtlasThreadPoolManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Policy engine enacting control-theory decisions based on current TPS budget.
 *
 * <p>Runs every {@link AtlasConfig#policyIntervalTicks} ticks and adjusts:</p>
 * <ul>
 *   <li>Generation thread count</li>
 *   <li>HOCS hot radius based on heap usage</li>
 *   <li>Compression mode preference (LZ4, ZSTD or ZSTD dictionary)</li>
 * </ul>
 * <p>It also demotes all HOCS tiers when heap usage exceeds the emergency threshold.</p>
 */
public final class PolicyEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Policy");

    private final TPSController tpsController;
    private final MetricsCollector metrics;
    private final AtlasThreadPoolManager poolManager;
    private final HOCSArenaManager hocsManager;

    /**
     * Volatile so that threads calling the getter see the latest choice.
     */
    private volatile CompressionMode preferredCompression = CompressionMode.ZSTD;
    /**
     * The budget the last interval computed; 1.0 (the normal budget) until the first interval.
     */
    private volatile double currentBudget = 1.0;
    private int tickCounter = 0;

    public PolicyEngine(TPSController tpsController, MetricsCollector metrics, AtlasThreadPoolManager poolManager, HOCSArenaManager hocsManager) {
        this.tpsController = tpsController;
        this.metrics = metrics;
        this.poolManager = poolManager;
        this.hocsManager = hocsManager;
    }

    /**
     * Called once per tick; acts only every {@link AtlasConfig#policyIntervalTicks} ticks.
     */
    public void evaluate() {
        tickCounter++;
        AtlasConfig config = AtlasConfig.get(); // read on every call so hot reloads take effect

        // The interval is re-read on each call, but the counter is never reset, so the first run
        // after a change may come early. An interval of zero makes this throw ArithmeticException.
        if (tickCounter % config.policyIntervalTicks != 0) return;

        // Computed once and shared, so the PID state advances once per interval here.
        double budget = tpsController.computeBudgetMultiplier(metrics.getCurrentTPS());
        currentBudget = budget;
        adjustThreadPool(budget);
        adjustHOCSTiers(budget, config);
        adjustCompression(budget);
        checkEmergencyConditions(config);
    }

    private void adjustThreadPool(double budget) {
        // With a base of 8 threads, a budget of 0.5 gives 4. A budget of 0 still leaves 1 thread.
        int targetThreads = (int) Math.round(poolManager.baseThreadCount() * budget);
        targetThreads = Math.max(1, targetThreads);
        poolManager.setGenerationThreadCount(targetThreads);
    }

    private void adjustHOCSTiers(double budget, AtlasConfig config) {
        double heapUsage = metrics.getHeapUsagePercent();

        // Fixed percentages, not the memoryPressure config fields. Between 60 and 85 percent, or
        // with a budget of 1.2 or less, the radius is left alone.
        if (heapUsage > 85.0) {
            // Shrink hot tier under memory pressure
            hocsManager.shrinkHotRadius(1);
        } else if (heapUsage < 60.0 && budget > 1.2) {
            // Expand hot tier when resources are abundant
            hocsManager.expandHotRadius(1);
        }
    }

    private void adjustCompression(double budget) {
        // The budget is at most 2.0. Below 0.5 it picks LZ4, above 1.5 ZSTD_DICT, and otherwise
        // ZSTD.
        if (budget < 0.5) {
            preferredCompression = CompressionMode.LZ4;  // fastest, lowest CPU
        } else if (budget > 1.5) {
            preferredCompression = CompressionMode.ZSTD_DICT; // best ratio
        } else {
            preferredCompression = CompressionMode.ZSTD;  // balanced
        }
    }

    private void checkEmergencyConditions(AtlasConfig config) {
        double heapUsage = metrics.getHeapUsagePercent();
        // Threshold is a fraction; heap usage is a percentage
        double targetThreshold = config.emergencyHeapThreshold * 100.0;

        // Checked every interval, so emergencyDemoteAll repeats each interval while heap stays
        // above the threshold.
        if (heapUsage > targetThreshold) {
            LOGGER.warn("[LEGITIMATE FIRE] EMERGENCY: heap usage {}% exceeds threshold {}%",
                        String.format("%.1f", heapUsage),
                        String.format("%.1f", targetThreshold));
            hocsManager.emergencyDemoteAll();
        }
    }

    public CompressionMode getPreferredCompression() {
        return preferredCompression;
    }

    public double getCurrentBudget() {
        // The value evaluate last computed; reading it does not step the PID.
        return currentBudget;
    }
}
