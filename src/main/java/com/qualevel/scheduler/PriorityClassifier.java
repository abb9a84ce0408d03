package com.qualevel.scheduler;

import net.minecraft.class_1923;

/**
 * Pure function classifying chunk priority based on distance from the player.
 *
 * Priority mapping uses Chebyshev distance (max of |dx|, |dz|).
 */
public final class PriorityClassifier {

    /** Radius in chunks around the player where chunks are classified CRITICAL. */
    private static final int CRITICAL_RADIUS = 3;

    /** Radius in chunks beyond CRITICAL for HIGH priority. */
    private static final int HIGH_RADIUS = 8;

    /**
     * Only static methods; not instantiable.
     */
    private PriorityClassifier() {
    }

    /**
     * Classifies a chunk's priority based on its distance from the player's current chunk.
     *
     * Priority tiers:
     * <ul>
     *   <li>CRITICAL: 0 to {@link #CRITICAL_RADIUS} chunks from player</li>
     *   <li>HIGH: up to {@link #HIGH_RADIUS} chunks from player</li>
     *   <li>NORMAL: up to simulationDistance chunks from player</li>
     *   <li>BACKGROUND: up to viewDistance chunks from player</li>
     *   <li>IDLE: beyond viewDistance</li>
     * </ul>
     *
     * @param chunkPos              the chunk position to classify
     * @param playerChunk            the player's current chunk position
     * @param simulationDistance     player simulation distance (chunks)
     * @param viewDistance           player view distance (chunks)
     * @return the classified priority
     */
    public static ChunkPriority classify(
            class_1923 chunkPos,
            class_1923 playerChunk,
            int simulationDistance,
            int viewDistance) {

        int dx = Math.abs(chunkPos.field_9181 - playerChunk.field_9181);
        int dz = Math.abs(chunkPos.field_9180 - playerChunk.field_9180);
        // Chebyshev distance makes each tier a square ring. An offset of (2, 5) gives 5, which is
        // HIGH.
        int chebyshev = Math.max(dx, dz);

        if (chebyshev <= CRITICAL_RADIUS) {
            return ChunkPriority.CRITICAL;
        }
        if (chebyshev <= HIGH_RADIUS) {
            return ChunkPriority.HIGH;
        }
        // Checks run in order, so each tier only exists if its limit exceeds the previous one.
        // With simulationDistance 6 no chunk is NORMAL, and chunks 4 to 8 away stay HIGH. With
        // viewDistance at or below simulationDistance, nothing is BACKGROUND.
        if (chebyshev <= simulationDistance) {
            return ChunkPriority.NORMAL;
        }
        if (chebyshev <= viewDistance) {
            return ChunkPriority.BACKGROUND;
        }
        return ChunkPriority.IDLE;
    }

    /**
     * Classifies chunks at predicted movement positions.
     *
     * @param distanceFromPredicted chunks from the predicted position
     * @return HIGH if within 3 chunks, NORMAL otherwise
     */
    public static ChunkPriority classifyForPredicted(int distanceFromPredicted) {
        // Uses the CRITICAL radius as the threshold but returns HIGH, one tier below what the same
        // distance from the player gets.
        if (distanceFromPredicted <= CRITICAL_RADIUS) {
            return ChunkPriority.HIGH;
        }
        return ChunkPriority.NORMAL;
    }
}
