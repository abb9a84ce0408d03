/*
 * Computes the chunk positions of square rings around a center, where ring r is the border of the
 * square 2r+1 chunks wide, plus the chunk counts for one ring and for a full square.
 */
package com.qualevel.scheduler.wavefront;

public final class WavefrontBuilder {

    private WavefrontBuilder() {}


    public static int[][] computeRingPositions(int centerX, int centerZ, int ring) {
        if (ring < 0) {
            throw new IllegalArgumentException("Ring must be non-negative: " + ring);
        }

        if (ring == 0) {
            return new int[][] {{centerX, centerZ}};
        }

        // The four edges cover 2r+1, 2r, 2r and 2r-1 cells, which add up to 8r with no corner
        // listed twice.
        int perimeterSize = 8 * ring;
        int[][] positions = new int[perimeterSize][2];
        int idx = 0;

        // Walks the border starting at corner (-r,-r); for ring 1 around (0,0) the order is
        // (-1,-1),(0,-1),(1,-1),(1,0),(1,1),(0,1),(-1,1),(-1,0).
        for (int dx = -ring; dx <= ring; dx++) {
            positions[idx][0] = centerX + dx;
            positions[idx][1] = centerZ - ring;
            idx++;
        }

        for (int dz = -ring + 1; dz <= ring; dz++) {
            positions[idx][0] = centerX + ring;
            positions[idx][1] = centerZ + dz;
            idx++;
        }

        for (int dx = ring - 1; dx >= -ring; dx--) {
            positions[idx][0] = centerX + dx;
            positions[idx][1] = centerZ + ring;
            idx++;
        }

        for (int dz = ring - 1; dz >= -ring + 1; dz--) {
            positions[idx][0] = centerX - ring;
            positions[idx][1] = centerZ + dz;
            idx++;
        }

        return positions;
    }


    /**
     * Equals the sum of chunksInRing over rings 0..radius; radius 2 gives 25 = 1 + 8 + 16.
     */
    public static int totalChunksInRadius(int radius) {
        int side = 2 * radius + 1;
        return side * side;
    }


    public static int chunksInRing(int ring) {
        return ring == 0 ? 1 : 8 * ring;
    }
}
