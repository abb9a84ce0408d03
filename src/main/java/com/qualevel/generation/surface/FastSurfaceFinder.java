/*
 * Finds the highest solid Y of one column in -64..320: a binary search over the caller's density
 * sampler, then verifyResult scans a short window that can raise the answer. The atomic counters
 * are shared across calls, so one instance can serve several threads, and averageSamplesPerColumn
 * reads them.
 */
package com.qualevel.generation.surface;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToDoubleFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FastSurfaceFinder {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/FastSurface");

    private static final int WORLD_MIN_Y = -64;
    private static final int WORLD_MAX_Y = 320;
    private static final int WORLD_HEIGHT = WORLD_MAX_Y - WORLD_MIN_Y; // 384
    private static final int VERIFY_RADIUS = 8;
    /**
     * Density strictly above this value counts as solid; exactly zero counts as air.
     */
    private static final double DENSITY_SOLID_THRESHOLD = 0.0;

    private final AtomicLong binarySearchCalls = new AtomicLong(0);
    private final AtomicLong totalSamples = new AtomicLong(0);
    private final AtomicLong verifyCorrections = new AtomicLong(0);

    public int findSurface(int x, int z, ToDoubleFunction<Integer> densityAt) {
        binarySearchCalls.incrementAndGet();

        double topDensity = densityAt.applyAsDouble(WORLD_MAX_Y);
        totalSamples.incrementAndGet();
        // A solid top means no air is bracketed above it, so 320 is returned without searching.
        if (topDensity > DENSITY_SOLID_THRESHOLD) {
            return WORLD_MAX_Y;
        }

        double bottomDensity = densityAt.applyAsDouble(WORLD_MIN_Y);
        totalSamples.incrementAndGet();
        // Air at the bottom as well means no solid was bracketed, so the column reports -64.
        if (bottomDensity <= DENSITY_SOLID_THRESHOLD) {
            return WORLD_MIN_Y;
        }

        int low = WORLD_MIN_Y;   // solid side
        int high = WORLD_MAX_Y;  // air side
        int samples = 2;

        // Invariant: low is solid and high is air. The 384-block gap halves each pass, so the loop
        // ends after 9 or 10 midpoint samples with high = low + 1.
        while (high - low > 1) {
            // The arithmetic shift rounds down, negative sums included; the first midpoint is (-64
            // + 320) >> 1 = 128.
            int mid = (low + high) >> 1;
            double density = densityAt.applyAsDouble(mid);
            samples++;

            if (density > DENSITY_SOLID_THRESHOLD) {
                low = mid;
            } else {
                high = mid;
            }
        }

        totalSamples.addAndGet(samples);
        int approximate = low;

        int verified = verifyResult(approximate, densityAt);
        if (verified != approximate) {
            verifyCorrections.incrementAndGet();
        }

        return verified;
    }

    private int verifyResult(int approximate, ToDoubleFunction<Integer> densityAt) {
        int checkTop = Math.min(WORLD_MAX_Y, approximate + VERIFY_RADIUS);
        int checkBottom = Math.max(WORLD_MIN_Y, approximate - VERIFY_RADIUS);

        int highestSolid = approximate;
        // The first solid Y from the top is the highest in the window; if it lies above
        // approximate (say 75 over 70, as under an overhang), it replaces it.
        for (int y = checkTop; y >= checkBottom; y--) {
            double density = densityAt.applyAsDouble(y);
            if (density > DENSITY_SOLID_THRESHOLD) {
                highestSolid = Math.max(highestSolid, y);
                break; // first solid from top downward confirms surface
            }
        }
        return highestSolid;
    }

    public long binarySearchCalls() { return binarySearchCalls.get(); }
    public long totalSamples() { return totalSamples.get(); }
    public long verifyCorrections() { return verifyCorrections.get(); }

    public double averageSamplesPerColumn() {
        long calls = binarySearchCalls.get();
        // Returns 0 before any call instead of dividing by zero.
        return calls == 0 ? 0 : (double) totalSamples.get() / calls;
    }
}
