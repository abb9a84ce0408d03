package com.qualevel.scheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prioritizes chunk generation based on the player's view frustum (field of view direction).
 * Chunks in front of the player get higher priority than chunks behind.
 *
 * Compares the angle between the player's look direction and the chunk direction
 * against a ~70 degree FOV cone.
 */
public final class ViewFrustumPrioritizer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/ViewFrustum");

    /** Default FOV half-angle in radians (~35 degrees = 70 degree total FOV). */
    private static final double DEFAULT_FOV_HALF = Math.toRadians(35.0);

    /** Maximum distance in chunks to consider for frustum prioritization. */
    private static final int MAX_FRUSTUM_RANGE = 32;

    /** Boost applied to chunks directly in the center of view. */
    private static final int CENTER_BOOST = 100;

    /** Boost applied to chunks along the FOV edges. */
    private static final int EDGE_BOOST = 30;

    /** Penalty for chunks behind the player. */
    private static final int BEHIND_PENALTY = -20;

    /**
     * Computes priority for a chunk considering the player's view direction.
     *
     * @param playerX      player world X coordinate
     * @param playerZ      player world Z coordinate
     * @param playerYaw    player yaw in degrees (0 = south, 90 = west)
     * @param chunkX       chunk X coordinate
     * @param chunkZ       chunk Z coordinate
     * @return priority boost value
     */
    public static int computePriority(double playerX, double playerZ, float playerYaw,
                                       int chunkX, int chunkZ) {
        // Chunk center in world coordinates
        double chunkCenterX = chunkX * 16.0 + 8.0;
        // Distances are measured to the chunk's center, 8 blocks in from its corner.
        double chunkCenterZ = chunkZ * 16.0 + 8.0;

        // Vector from player to chunk
        double dx = chunkCenterX - playerX;
        double dz = chunkCenterZ - playerZ;
        double distance = Math.sqrt(dx * dx + dz * dz);

        // Very close chunks always get high priority
        if (distance < 16.0) {
            // Within one chunk width, direction is ignored, so a chunk just behind the player
            // still gets the full boost.
            return CENTER_BOOST;
        }

        // Beyond max range, no boost
        if (distance > MAX_FRUSTUM_RANGE * 16.0) {
            // Limit is 32 chunks * 16 = 512 blocks.
            return 0;
        }

        // Player look vector from yaw (in Minecraft: 0=south, 90=west)
        double lookRad = Math.toRadians(playerYaw + 90.0);
        // Adding 90 degrees turns yaw into a math angle. Yaw 0 gives (0, 1), toward +Z or south;
        // yaw 90 gives (-1, 0), toward -X or west.
        double lookX = Math.cos(lookRad);
        double lookZ = Math.sin(lookRad);

        // Angle between look vector and chunk direction
        double angle = Math.atan2(dz, dx);
        double lookAngle = Math.atan2(lookZ, lookX);
        // angleDiff ends up in [0, PI] whichever side of the look vector the chunk lies on.
        double angleDiff = Math.abs(normalizeAngle(angle - lookAngle));

        // Within FOV cone
        if (angleDiff < DEFAULT_FOV_HALF) {
            // Linear interpolation from CENTER_BOOST at center to EDGE_BOOST at FOV edge
            double factor = angleDiff / DEFAULT_FOV_HALF;
            // Halfway to the cone edge (17.5 degrees) the boost is 65. At 256 blocks the distance
            // factor is 0.5, so the result is 32 after the casts truncate.
            int boost = (int) (CENTER_BOOST * (1.0 - factor) + EDGE_BOOST * factor);
            // Scale by distance (closer = more boost)
            double distanceFactor = 1.0 - (distance / (MAX_FRUSTUM_RANGE * 16.0));
            return (int) (boost * distanceFactor);
        }

        // Behind the player: penalty
        if (angleDiff > Math.PI * 0.75) {
            // More than 135 degrees off the look direction counts as behind. Between 35 and 135
            // degrees the result is 0.
            return BEHIND_PENALTY;
        }

        // Outside FOV but not behind: neutral
        return 0;
    }

    /**
     * The input is a difference of two atan2 results, which lies in [-2PI, 2PI]. The loops bring
     * it into [-PI, PI], and one pass suffices for those inputs.
     */
    private static double normalizeAngle(double angle) {
        while (angle > Math.PI) angle -= 2 * Math.PI;
        while (angle < -Math.PI) angle += 2 * Math.PI;
        return angle;
    }
}
