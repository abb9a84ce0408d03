package com.qualevel.scheduler;

import com.qualevel.config.AtlasConfig;
import com.qualevel.control.PlayerMovementPredictor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicts player movement and prefetches chunk data before it is needed.
 *
 * <p>Prediction model:
 * - Linear projection of the player's current velocity
 * - Standard movement uses a 5 second horizon, elytra flight a 10 second horizon
 * - Minimum confidence threshold: 0.2 (low-confidence predictions are dropped)
 *
 * <p>Confidence decay uses exp(-0.3t) where t is the prediction horizon in seconds, scaled to
 * the 5 second horizon, so elytra flight decays at half the rate.
 *
 * <p>Movement prefetch requests are submitted at ChunkPriority.BACKGROUND; teleport
 * destinations use CRITICAL and portal destinations NORMAL priority.
 */
public final class PredictivePrefetcher {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Prefetch");

    // Confidence parameters
    private static final double CONFIDENCE_DECAY_RATE = 0.3;     // exp(-0.3 * seconds)
    private static final double MINIMUM_CONFIDENCE = 0.2;        // below this, skip prediction

    // Default prediction horizon
    private static final int DEFAULT_HORIZON_SECONDS = 5;
    private static final int ELYTRA_HORIZON_SECONDS = 10;

    private final ChunkGenerationScheduler scheduler;

    /**
     * Creates a new predictive prefetcher.
     *
     * @param scheduler the generation scheduler for submitting prefetch requests
     */
    public PredictivePrefetcher(ChunkGenerationScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Runs predictive prefetching for a specific player. Submits background chunk
     * generation requests based on projected movement trajectories.
     *
     * @param player        the player to predict for
     * @param predictor     the movement predictor with current velocity data
     * @param isFlying      whether the player is in elytra flight
     */
    public void prefetchForPlayer(class_3222 player, PlayerMovementPredictor predictor, boolean isFlying) {
        // Read from the current config on every call rather than cached.
        if (!AtlasConfig.get().enableBackgroundGeneration) return;

        double posX = player.method_23317();
        double posZ = player.method_23321();
        double velX = predictor.getVelocityX();
        double velZ = predictor.getVelocityZ();

        int horizonSeconds = isFlying ? ELYTRA_HORIZON_SECONDS : DEFAULT_HORIZON_SECONDS;

        List<PrefetchTarget> targets = new ArrayList<>();

        for (int t = 1; t <= horizonSeconds; t++) {
            // Confidence falls with the horizon, from about 0.74 at t=1 to 0.22 at t=5, or at t=10
            // in elytra flight.
            double confidence = Math.exp(-CONFIDENCE_DECAY_RATE * t * DEFAULT_HORIZON_SECONDS / horizonSeconds);

            // Confidence only decreases as t grows, so once it drops below the threshold every
            // later step would too, and the loop ends.
            if (confidence < MINIMUM_CONFIDENCE) {
                break; // no point predicting further
            }

            // Project position t seconds into the future
            double predX = posX + velX * t;
            // The predictor's velocity is in blocks per second. At 4 blocks/s over 3 seconds the
            // offset is 4 * 3 = 12 blocks.
            double predZ = posZ + velZ * t;
            // Flooring before the shift keeps negative coordinates in the right chunk. -0.5 floors
            // to -1 and -1 >> 4 is -1, where truncation would give chunk 0. The arithmetic shift
            // divides by 16 rounding down, so -17 maps to chunk -2.
            int chunkX = (int) Math.floor(predX) >> 4;
            int chunkZ = (int) Math.floor(predZ) >> 4;

            targets.add(new PrefetchTarget(new class_1923(chunkX, chunkZ), confidence));
        }

        // Submit all targets to the scheduler at BACKGROUND priority
        int submitted = 0;
        // Targets are not deduplicated. A stationary or slow player projects into the same chunk
        // for several steps, and each of those steps submits it again.
        for (var target : targets) {
            scheduler.submit(target.pos(), null, ChunkPriority.BACKGROUND, () -> {
                // No completion action needed for a prefetch
            });
            submitted++;
        }

        if (submitted > 0) {
            LOGGER.debug("Prefetched {} chunks for player {} (flying={})",
                    submitted, player.method_5477().getString(), isFlying);
        }
    }

    /**
     * Prefetches chunks within a circular radius around a teleport destination.
     *
     * @param destX       the teleport destination X coordinate
     * @param destZ       the teleport destination Z coordinate
     * @param radiusChunks the prefetch radius in chunks
     */
    public void prefetchTeleportDestination(double destX, double destZ, int radiusChunks) {
        // Same floor-then-shift block-to-chunk conversion as the movement projection.
        int centerCX = (int) Math.floor(destX) >> 4;
        int centerCZ = (int) Math.floor(destZ) >> 4;

        // Submit high-priority prefetch for teleport destination
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                // Keeps only chunks inside a circle, so radius 2 gives 13 chunks rather than the
                // square's 25. Radius 0 submits just the destination chunk. A negative radius
                // submits nothing but still logs.
                if (dx * dx + dz * dz <= radiusChunks * radiusChunks) {
                    class_1923 pos = new class_1923(centerCX + dx, centerCZ + dz);
                    scheduler.submit(pos, null, ChunkPriority.CRITICAL, () -> {
                        // Teleport destination warmup
                    });
                }
            }
        }

        LOGGER.debug("Prefetched teleport destination ({}, {}) radius={}",
                centerCX, centerCZ, radiusChunks);
    }

    /**
     * Prefetches a square of chunks at a portal destination, sized by the configured preload radius.
     *
     * @param destX the portal destination X coordinate
     * @param destZ the portal destination Z coordinate
     */
    public void prefetchPortalDestination(double destX, double destZ) {
        int centerCX = (int) Math.floor(destX) >> 4;
        int centerCZ = (int) Math.floor(destZ) >> 4;

        // Read on each call. Unlike the teleport case this covers the full square of (2r+1)^2
        // chunks, so radius 2 submits 25.
        int radius = AtlasConfig.get().predictionPreloadRadius;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                class_1923 pos = new class_1923(centerCX + dx, centerCZ + dz);
                scheduler.submit(pos, null, ChunkPriority.NORMAL, () -> {
                    // Portal destination warmup
                });
            }
        }

        LOGGER.debug("Prefetched portal destination ({}, {}) radius={}",
                centerCX, centerCZ, radius);
    }

    /**
     * A predicted chunk position with its prediction confidence.
     */
    private record PrefetchTarget(class_1923 pos, double confidence) {}
}
