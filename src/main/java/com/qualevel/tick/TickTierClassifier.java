package com.qualevel.tick;

import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_3222;

/**
 * Classifies a chunk into a {@link TickTier} based on the distance from the
 * nearest player.
 *
 * <p>Distances are measured in Chebyshev (square) chunk distance. All radii are configurable at
 * runtime via {@link #setFullTickRadius}, {@link #setReducedTickRadius}, and
 * {@link #setNoTickRadius}.</p>
 *
 * <p>Classification algorithm:</p>
 * <ol>
 *   <li>If there are no players, or none within {@link #noTickRadius}: {@link TickTier#NONE}</li>
 *   <li>If a player is within {@link #fullTickRadius} chunks: {@link TickTier#FULL}</li>
 *   <li>If a player is within {@link #reducedTickRadius} chunks: {@link TickTier#REDUCED}</li>
 *   <li>Otherwise: {@link TickTier#MINIMAL}</li>
 * </ol>
 */
public final class TickTierClassifier {

    private static final int DEFAULT_REDUCED_RADIUS = 10;
    private static final int DEFAULT_NO_TICK_RADIUS = 16;

    /** Chebyshev chunk distance within which chunks tick FULL (every tick). */
    private volatile int fullTickRadius;

    /** Chebyshev chunk distance within which chunks tick REDUCED (every 8th tick). */
    private volatile int reducedTickRadius;

    /** Chebyshev chunk distance within which chunks tick MINIMAL (every 20th tick). */
    private volatile int noTickRadius;

    /**
     * Creates a classifier with radii derived from the simulation distance.
     *
     * @param simulationDistance full tick radius (chunks within this range get TICK_INTERVAL=1)
     */
    public TickTierClassifier(int simulationDistance) {
        this.fullTickRadius    = simulationDistance;
        // The floors of 10 and 16 keep the outer bands from shrinking on small distances. Distance
        // 6 gives 6/10/16, and distance 12 gives 12/14/18.
        this.reducedTickRadius = Math.max(simulationDistance + 2, DEFAULT_REDUCED_RADIUS);
        this.noTickRadius      = Math.max(this.reducedTickRadius + 4, DEFAULT_NO_TICK_RADIUS);
    }


    /**
     * Classifies the tick tier for a single chunk.
     *
     * @param chunkPos  the chunk to classify
     * @param players   the current player list
     * @return the appropriate {@link TickTier} for this chunk
     */
    public TickTier classify(class_1923 chunkPos, List<class_3222> players) {
        // Shortcut only. With no players, minDistance would stay at Integer.MAX_VALUE and still
        // fall through to NONE, unless noTickRadius is set that high.
        if (players.isEmpty()) return TickTier.NONE;

        int minDistance = Integer.MAX_VALUE;
        for (class_3222 player : players) {
            // Shifting right by 4 floors the value divided by 16, so -1 maps to -1, not 0, and 17
            // maps to 1.
            int cx = player.method_24515().method_10263() >> 4;
            int cz = player.method_24515().method_10260() >> 4;
            // Chebyshev distance is the larger of the two axis gaps. A chunk at (3,5) and a player
            // at (0,1) are 4 apart, and diagonals count the same as straight lines.
            int dist = Math.max(Math.abs(chunkPos.field_9181 - cx), Math.abs(chunkPos.field_9180 - cz));
            if (dist < minDistance) minDistance = dist;
        }

        return classifyByDistance(minDistance);
    }

    /**
     * Classifies a tier by pre-computed Chebyshev distance to the nearest player.
     *
     * @param chebyshevDistance minimum distance to any player in chunks
     * @return the appropriate {@link TickTier}
     */
    public TickTier classifyByDistance(int chebyshevDistance) {
        // The checks run from the innermost radius outward and are all inclusive. The setters do
        // not keep full ≤ reduced ≤ noTick, so if the radii cross, the first match wins and a band
        // can disappear.
        if (chebyshevDistance <= fullTickRadius) return TickTier.FULL;
        if (chebyshevDistance <= reducedTickRadius) return TickTier.REDUCED;
        if (chebyshevDistance <= noTickRadius) return TickTier.MINIMAL;
        return TickTier.NONE;
    }


    /**
     * Updates the full-tick radius.
     *
     * @param radius chunks within which FULL ticks execute
     */
    public void setFullTickRadius(int radius) {
        this.fullTickRadius = radius;
    }

    /**
     * Updates the reduced-tick radius.
     *
     * @param radius chunks within which REDUCED ticks execute
     */
    public void setReducedTickRadius(int radius) {
        this.reducedTickRadius = radius;
    }

    /**
     * Updates the no-tick radius.
     *
     * @param radius chunks within which MINIMAL ticks execute
     */
    public void setNoTickRadius(int radius) {
        this.noTickRadius = radius;
    }


    /** @return the current full-tick radius */
    public int getFullTickRadius() { return fullTickRadius; }

    /** @return the current reduced-tick radius */
    public int getReducedTickRadius() { return reducedTickRadius; }

    /** @return the current no-tick radius */
    public int getNoTickRadius() { return noTickRadius; }
}
