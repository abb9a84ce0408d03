/*
 * Builds a 16x16 surface-height map for one chunk. It gets exact heights from FastSurfaceFinder at
 * a 5x5 grid of corners spaced 4 blocks apart, and interpolates bilinearly between them for every
 * column. A few fixed columns are then searched exactly, and the exact value replaces the
 * interpolated one when they differ by more than 3. The surfaceFinder and the atomic counters keep
 * accumulating across calls, and interpolationRate is derived from those counters.
 */
package com.qualevel.generation.surface;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InterpolatedHeightmap {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/HeightmapInterp");

    private static final int CHUNK_SIZE = 16;
    private static final int GRID_STEP = 4;
    private static final int GRID_CORNERS = CHUNK_SIZE / GRID_STEP + 1; // 5
    private static final int VERIFICATION_THRESHOLD = 3;
    private static final double SPOT_CHECK_RATE = 0.05;

    private final FastSurfaceFinder surfaceFinder;

    private final AtomicLong interpolatedCols = new AtomicLong(0);
    private final AtomicLong exactCols = new AtomicLong(0);
    private final AtomicLong spotCheckCorrections = new AtomicLong(0);

    public InterpolatedHeightmap(FastSurfaceFinder surfaceFinder) {
        this.surfaceFinder = surfaceFinder;
    }

    public int[] computeHeightmap(int chunkX, int chunkZ,
                                   DensityFunction3D densityFn) {
        int baseX = chunkX * CHUNK_SIZE;
        int baseZ = chunkZ * CHUNK_SIZE;

        // Corner offsets are 0, 4, 8, 12 and 16, so the last row and column sample the edge of the
        // neighbouring chunk; this gives 25 exact searches per chunk.
        int[][] cornerHeights = new int[GRID_CORNERS][GRID_CORNERS];
        for (int gz = 0; gz < GRID_CORNERS; gz++) {
            for (int gx = 0; gx < GRID_CORNERS; gx++) {
                int worldX = baseX + gx * GRID_STEP;
                int worldZ = baseZ + gz * GRID_STEP;
                cornerHeights[gz][gx] = surfaceFinder.findSurface(
                        worldX, worldZ,
                        y -> densityFn.sample(worldX, y, worldZ));
                exactCols.incrementAndGet();
            }
        }

        int[] heightmap = new int[CHUNK_SIZE * CHUNK_SIZE];

        for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
            for (int localX = 0; localX < CHUNK_SIZE; localX++) {
                // Grid cell containing this column
                int cellX = localX / GRID_STEP;
                int cellZ = localZ / GRID_STEP;

                // localX / 4 is at most 3, so clamping to 3 keeps cx1 and cz1 inside the 5-wide
                // grid.
                int cx0 = Math.min(cellX, GRID_CORNERS - 2);
                int cz0 = Math.min(cellZ, GRID_CORNERS - 2);
                int cx1 = cx0 + 1;
                int cz1 = cz0 + 1;

                // Each fraction is 0, 0.25, 0.5 or 0.75; for example, localX 6 and localZ 9 lie in
                // cell (1, 2) with tx 0.5 and tz 0.25.
                float tx = (localX - cx0 * GRID_STEP) / (float) GRID_STEP;
                float tz = (localZ - cz0 * GRID_STEP) / (float) GRID_STEP;

                float h00 = cornerHeights[cz0][cx0];
                float h10 = cornerHeights[cz0][cx1];
                float h01 = cornerHeights[cz1][cx0];
                float h11 = cornerHeights[cz1][cx1];

                // At a grid corner tx and tz are 0, so the exact corner height passes through
                // unchanged, which is why corners skip the spot check.
                int interpolated = Math.round(
                        h00 * (1 - tx) * (1 - tz)
                      + h10 * tx       * (1 - tz)
                      + h01 * (1 - tx) * tz
                      + h11 * tx       * tz);

                boolean isCorner = (localX % GRID_STEP == 0) && (localZ % GRID_STEP == 0);
                // Among non-corner columns the hash selects only (2,2), (6,6), (10,10) and
                // (14,14), so each chunk adds 4 exact searches, always at the same places.
                if (!isCorner && shouldSpotCheck(localX, localZ)) {
                    int worldX = baseX + localX;
                    int worldZ = baseZ + localZ;
                    int exact = surfaceFinder.findSurface(
                            worldX, worldZ,
                            y -> densityFn.sample(worldX, y, worldZ));

                    // A difference of up to 3 keeps the interpolated value: interpolated 70 is
                    // replaced by an exact 75, but kept against an exact 72.
                    if (Math.abs(exact - interpolated) > VERIFICATION_THRESHOLD) {
                        interpolated = exact;
                        spotCheckCorrections.incrementAndGet();
                    }
                    // Counted whether or not a correction was made.
                    exactCols.incrementAndGet();
                }

                // Row-major by Z: the index is localZ * 16 + localX.
                heightmap[localZ * CHUNK_SIZE + localX] = interpolated;
                interpolatedCols.incrementAndGet();
            }
        }

        return heightmap;
    }

    private static boolean shouldSpotCheck(int x, int z) {
        // Masking with 0x1F keeps the low five bits, so this is true when x*31 + z*17 is a
        // multiple of 32.
        return ((x * 31 + z * 17) & 0x1F) == 0;
    }

    public long interpolatedCols() { return interpolatedCols.get(); }
    public long exactCols() { return exactCols.get(); }
    public long spotCheckCorrections() { return spotCheckCorrections.get(); }

    public double interpolationRate() {
        long total = interpolatedCols.get();
        long exact = exactCols.get();
        // Each chunk counts 256 interpolated and 29 exact columns, which gives about 0.887; the
        // result is 0 before any chunk has been computed.
        return total == 0 ? 0 : 1.0 - (double) exact / total;
    }

    @FunctionalInterface
    public interface DensityFunction3D {
        /**
         * Takes block coordinates; computeHeightmap fixes world X and Z and varies only Y.
         */
        double sample(int x, int y, int z);
    }
}
