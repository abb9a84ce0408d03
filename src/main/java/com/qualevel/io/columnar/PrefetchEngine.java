package com.qualevel.io.columnar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predictive chunk prefetching based on player trajectory analysis.
 *
 * <h3>Problem</h3>
 * <p>Reactive chunk loading has inherent latency: when the player moves toward a new
 * chunk, it's not loaded until they're close enough to trigger the load. At high speeds
 * (elytra, horse, minecart), this creates stuttering or invisible terrain at render distance.
 *
 * <h3>Solution</h3>
 * <p>Track player velocity over time and predict which chunks the player will need
 * in the next N seconds, so they can be loaded before they're requested.
 *
 * <h3>Algorithm</h3>
 * <pre>
 * 1. Every tick: record player position
 * 2. Compute velocity vector (exponential moving average)
 * 3. Predict future positions at 1-second intervals up to the horizon
 * 4. Convert predicted positions to chunk coordinates
 * 5. Return each predicted chunk and its neighbours, ordered by confidence
 * </pre>
 *
 * <p>Confidence decays exponentially with the prediction distance; predictions
 * below a minimum confidence are dropped.
 */
public final class PrefetchEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Prefetch");

    // Configuration
    private static final int TICKS_PER_SECOND = 20;
    private static final double CONFIDENCE_DECAY_RATE = 0.3; // per second
    private static final double MIN_CONFIDENCE = 0.15;
    private static final int BLOCKS_PER_CHUNK = 16;

    // Velocity tracking
    private double lastX, lastZ;
    private double smoothedVelX, smoothedVelZ;
    private static final double VELOCITY_ALPHA = 0.2; // EMA smoothing
    private boolean initialized;

    // Stats
    private final AtomicLong prefetchesSubmitted = new AtomicLong(0);
    private final AtomicLong prefetchHits = new AtomicLong(0);

    /**
     * Updates the predictor with the player's current position.
     * Should be called every server tick.
     *
     * @param playerX player X coordinate in blocks
     * @param playerZ player Z coordinate in blocks
     */
    public void updatePosition(double playerX, double playerZ) {
        // The first call only seeds the last position, because one point gives no displacement.
        if (!initialized) {
            lastX = playerX;
            lastZ = playerZ;
            initialized = true;
            return;
        }

        // Displacement is per call, so velocity is in blocks per tick when this is called once per
        // tick.
        double dx = playerX - lastX;
        double dz = playerZ - lastZ;

        // Exponential moving average for velocity smoothing
        smoothedVelX = VELOCITY_ALPHA * dx + (1 - VELOCITY_ALPHA) * smoothedVelX;
        // With alpha 0.2, a jump from rest to 1 block per tick reads 0.2 after one update and
        // about 0.67 after five.
        smoothedVelZ = VELOCITY_ALPHA * dz + (1 - VELOCITY_ALPHA) * smoothedVelZ;

        lastX = playerX;
        lastZ = playerZ;
    }

    /**
     * Predicts which chunks will be needed in the next horizonTicks and returns them
     * ordered by confidence (highest first).
     *
     * @param playerX         current X position
     * @param playerZ         current Z position
     * @param horizonTicks    how many ticks ahead to predict (e.g., 60 = 3 seconds)
     * @return prioritized list of chunks to prefetch
     */
    public List<PrefetchTarget> predictNeeded(double playerX, double playerZ, int horizonTicks) {
        // Speed is in blocks per tick. Below 0.01 (0.2 blocks per second) the empty list is
        // returned and nothing is counted as submitted.
        double speed = Math.sqrt(smoothedVelX * smoothedVelX + smoothedVelZ * smoothedVelZ);

        // If barely moving, no prediction needed
        if (speed < 0.01) {
            return List.of();
        }

        List<PrefetchTarget> targets = new ArrayList<>();
        Set<Long> seen = new HashSet<>();

        // Predict at 1-second intervals
        int horizonSeconds = Math.max(1, horizonTicks / TICKS_PER_SECOND);

        // Integer division makes horizons under 20 ticks still predict one second, and 59 ticks
        // predict two. Because exp(-0.3t) falls below 0.15 at t = 7, at most six seconds are
        // predicted whatever the horizon.
        for (int t = 1; t <= horizonSeconds; t++) {
            double confidence = Math.exp(-CONFIDENCE_DECAY_RATE * t);
            if (confidence < MIN_CONFIDENCE) break;

            // Project future position
            double futureX = playerX + smoothedVelX * t * TICKS_PER_SECOND;
            // Velocity per tick times 20 ticks per second gives the displacement after t seconds.
            double futureZ = playerZ + smoothedVelZ * t * TICKS_PER_SECOND;

            // Convert to chunk coordinates
            int chunkX = (int) Math.floor(futureX) >> 4;
            // Flooring before the cast rounds negatives down, so -0.5 lands in chunk -1, where a
            // plain cast would give 0.
            int chunkZ = (int) Math.floor(futureZ) >> 4;

            // Add the predicted chunk + 8-neighborhood (wider net for turns)
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int cx = chunkX + dx;
                    int cz = chunkZ + dz;
                    // This is the same key layout as DeltaChunkStorage.chunkKey.
                    long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);

                    // The earliest second to reach a chunk keeps it, even if a later second would
                    // rate it higher. For example, a t=1 neighbour at 0.52 beats an exact t=2 hit
                    // at 0.55.
                    if (seen.add(key)) {
                        // Confidence is lower for non-exact predictions
                        double localConfidence = (dx == 0 && dz == 0)
                                ? confidence
                                : confidence * 0.7;

                        targets.add(new PrefetchTarget(cx, cz, localConfidence, t));
                    }
                }
            }
        }

        // Sort by confidence descending (most likely first)
        targets.sort(Comparator.comparingDouble(PrefetchTarget::confidence).reversed());

        // List.sort is stable, so equal confidences keep their insertion order. Every returned
        // target is counted, so hitRate divides by all submissions across calls, including
        // repeats.
        prefetchesSubmitted.addAndGet(targets.size());
        return targets;
    }

    /**
     * Records that a prefetched chunk was actually used (hit).
     */
    public void recordHit() {
        prefetchHits.incrementAndGet();
    }

    /**
     * Resets velocity tracking (e.g., after teleportation).
     */
    public void reset() {
        // lastX and lastZ are kept, but clearing initialized makes the next update reseed them
        // without computing a velocity.
        smoothedVelX = 0;
        smoothedVelZ = 0;
        initialized = false;
    }

    // --- Stats ---

    public long prefetchesSubmitted() { return prefetchesSubmitted.get(); }
    public long prefetchHits() { return prefetchHits.get(); }
    public double hitRate() {
        long submitted = prefetchesSubmitted.get();
        return submitted == 0 ? 0 : (double) prefetchHits.get() / submitted;
    }
    public double currentSpeed() {
        return Math.sqrt(smoothedVelX * smoothedVelX + smoothedVelZ * smoothedVelZ);
    }

    /**
     * A chunk that should be prefetched.
     */
    public record PrefetchTarget(int chunkX, int chunkZ, double confidence, int predictedSecond) {
        public int priority() {
            // The value is truncated, so a confidence of 0.52 gives priority 52. The result stays
            // between 0 and 100.
            return (int) (confidence * 100);
        }
    }
}
