package com.qualevel.generation.background;

import com.qualevel.config.AtlasConfig;
import com.qualevel.scheduler.ChunkGenerationScheduler;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background generation worker that toggles background chunk generation
 * depending on server load.
 *
 * <p>Background generation is only allowed while the smoothed MSPT stays
 * within the configured TPS threshold.</p>
 */
public final class BackgroundGenerationWorker {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/BackgroundGen");

    private final TpsMonitor tpsMonitor;
    private final ChunkGenerationScheduler scheduler;
    private final DistanceGraph distanceGraph;

    public BackgroundGenerationWorker(TpsMonitor tpsMonitor,
                                       ChunkGenerationScheduler scheduler,
                                       DistanceGraph distanceGraph) {
        this.tpsMonitor = tpsMonitor;
        this.scheduler = scheduler;
        this.distanceGraph = distanceGraph;
    }

    /**
     * Update whether background generation is allowed.
     * Only allows it when TPS is above threshold.
     */
    public void tick() {
        // When disabled, the scheduler flag is left at whatever was last set.
        if (!AtlasConfig.get().enableBackgroundGeneration) return;

        double mspt = tpsMonitor.getSmoothedMspt();
        double tpsThreshold = AtlasConfig.get().backgroundGenTpsThreshold;
        // Converts TPS to milliseconds per tick, with Math.max guarding against zero or negative
        // thresholds. For example, 18 TPS gives about 55.6 ms.
        double msptThreshold = 1000.0 / Math.max(1, tpsThreshold);
        // The comparison is strict, so MSPT exactly at the threshold still allows background work.
        if (mspt > msptThreshold) {
            scheduler.setBackgroundAllowed(false);
            return;
        }

        scheduler.setBackgroundAllowed(true);

        Set<Long> tracked = distanceGraph.getTrackedChunks();
        if (tracked.isEmpty()) return;
    }

}
