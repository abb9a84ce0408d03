package com.qualevel.generation.biome;

import com.qualevel.generation.simd.AtlasSimdNoise;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch biome resolver that evaluates the biome-choosing function
 * in 4-block cell batches using the Atlas SoA noise engine.
 *
 * <h3>Batching</h3>
 * <p>For a chunk, all 4x4x4 biome cells (4 x 4 x 96 = 1536) are sampled for
 * six multi-noise parameters (temperature, humidity, continentalness, erosion,
 * depth, weirdness) through the SIMD engine in one batch per parameter.</p>
 *
 * <h3>Coherence caching</h3>
 * <p>Adjacent cells often share near-identical multi-noise parameters. When
 * every parameter differs from the last searched cell by no more than 0.005,
 * Atlas reuses the previous biome result, avoiding the tree search entirely.</p>
 */
public final class BatchBiomeResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/BatchBiome");

    // 4x4x4 biome cells per chunk: 4 x 4 x (384/4=96)
    private static final int BIOME_GRID_XZ = 4;
    /**
     * 96 cells × 4 blocks spans a 384-block height. CELLS_PER_CHUNK must equal 4 × 4 × 96, since
     * every array is sized from it.
     */
    private static final int BIOME_GRID_Y = 96;
    private static final int CELLS_PER_CHUNK = 1536;

    // Coherence threshold: if all 6 parameters differ by no more than this,
    // the previous biome is reused
    private static final float COHERENCE_EPSILON = 0.005f;

    // Number of noise parameters
    private static final int PARAM_COUNT = 6;

    private final AtlasSimdNoise noiseEngine;

    // Statistics
    private final AtomicLong totalCells = new AtomicLong(0);
    private final AtomicLong coherenceSkips = new AtomicLong(0);
    private final AtomicLong treeSearches = new AtomicLong(0);

    private final long worldSeed;

    // Per-parameter noise frequency and seed offset
    private static final float[] NOISE_SCALES = {0.0025f, 0.0025f, 0.00166f, 0.005f, 0.004f, 0.00333f};
    /**
     * Each offset shifts the seed bias, so the six parameters sample different regions of the same
     * noise.
     */
    private static final int[] NOISE_SEED_OFFSETS = {0, 1, 2, 3, 4, 5};

    public BatchBiomeResolver(long worldSeed) {
        this.worldSeed = worldSeed;
        this.noiseEngine = new AtlasSimdNoise();
    }

    /**
     * Resolve biomes for an entire chunk at the Atlas cell resolution.
     *
     * @param chunkX chunk X coordinate
     * @param chunkZ chunk Z coordinate
     * @return an array of biome cell results, one per 4x4x4 cell
     */
    public int[] resolveChunkBiomes(int chunkX, int chunkZ) {
        // Generate coordinate grid for all cells in the chunk
        float[] xCoords = new float[CELLS_PER_CHUNK];
        float[] yCoords = new float[CELLS_PER_CHUNK];
        float[] zCoords = new float[CELLS_PER_CHUNK];
        // Cells are filled y-major, then z, then x, so index = (cellY*4 + cellZ)*4 + cellX.
        fillCoordinateArrays(chunkX, chunkZ, xCoords, yCoords, zCoords);

        // Sample all 6 multi-noise parameters in batches
        float[][] noiseParams = new float[PARAM_COUNT][];
        for (int p = 0; p < PARAM_COUNT; p++) {
            noiseParams[p] = sampleNoiseParameter(p, xCoords, yCoords, zCoords);
        }

        // Resolve biomes: first try coherence cache
        int[] biomeIds = new int[CELLS_PER_CHUNK];
        int lastBiomeId = -1;
        float[] lastParams = new float[PARAM_COUNT];
        boolean hasPrevious = false;

        for (int i = 0; i < CELLS_PER_CHUNK; i++) {
            // Check coherence: if all parameters are close to the last searched cell's,
            // reuse the last biome result
            if (hasPrevious && isCoherent(noiseParams, i, lastParams)) {
                biomeIds[i] = lastBiomeId;
                coherenceSkips.incrementAndGet();
                continue;
            }

            // Full biome decision tree search
            float temperature = noiseParams[0][i];
            float humidity = noiseParams[1][i];
            float continentalness = noiseParams[2][i];
            float erosion = noiseParams[3][i];
            float depth = noiseParams[4][i];
            float weirdness = noiseParams[5][i];

            int biomeId = searchBiomeTree(temperature, humidity, continentalness,
                    erosion, depth, weirdness);
            biomeIds[i] = biomeId;

            // Update coherence cache
            lastBiomeId = biomeId;
            for (int p = 0; p < PARAM_COUNT; p++) {
                lastParams[p] = noiseParams[p][i];
            }
            hasPrevious = true;
            treeSearches.incrementAndGet();
        }

        // After each call, totalCells equals coherenceSkips plus treeSearches.
        totalCells.addAndGet(CELLS_PER_CHUNK);
        return biomeIds;
    }

    private void fillCoordinateArrays(int chunkX, int chunkZ,
                                       float[] xOut, float[] yOut, float[] zOut) {
        int baseBlockX = chunkX << 4;
        int baseBlockZ = chunkZ << 4;

        int idx = 0;
        for (int cellY = 0; cellY < BIOME_GRID_Y; cellY++) {
            // Uses the bottom block of each cell, not its centre: cell 0 is at -64 and cell 95 is
            // at 316.
            int blockY = (cellY << 2) - 64; // offset by the world's minimum Y of -64
            for (int cellZ = 0; cellZ < BIOME_GRID_XZ; cellZ++) {
                // The +2 offset centres the sample within the 4-block cell.
                int blockZ = baseBlockZ + (cellZ << 2) + 2; // center of 4-block cell
                for (int cellX = 0; cellX < BIOME_GRID_XZ; cellX++) {
                    int blockX = baseBlockX + (cellX << 2) + 2;
                    xOut[idx] = blockX;
                    yOut[idx] = blockY;
                    zOut[idx] = blockZ;
                    idx++;
                }
            }
        }
    }

    private float[] sampleNoiseParameter(int paramIndex, float[] x, float[] y, float[] z) {
        float scale = NOISE_SCALES[paramIndex];
        int seedOffset = NOISE_SEED_OFFSETS[paramIndex];
        float[] scaledX = new float[x.length];
        float[] scaledY = new float[y.length];
        float[] scaledZ = new float[z.length];
        // Java's % keeps the sign of the dividend, so the bias lies between -10 and 10. For
        // example, a seed of 12345 with offset 0 gives 2.345.
        float seedBias = ((worldSeed + seedOffset) % 10000) * 0.001f;
        for (int i = 0; i < x.length; i++) {
            // The bias shifts x and z only. For example, x=1000 at scale 0.0025 gives 2.5 before
            // the bias.
            scaledX[i] = x[i] * scale + seedBias;
            scaledY[i] = y[i] * scale;
            scaledZ[i] = z[i] * scale + seedBias;
        }
        return noiseEngine.sampleNoiseBatch(scaledX, scaledY, scaledZ);
    }

    private boolean isCoherent(float[][] noiseParams, int index, float[] lastParams) {
        for (int p = 0; p < PARAM_COUNT; p++) {
            // The comparison is strict, so a difference of exactly epsilon still counts as
            // coherent.
            if (Math.abs(noiseParams[p][index] - lastParams[p]) > COHERENCE_EPSILON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Approximate biome tree search using a hash of the parameters
     * to select one of 60 biome indices.
     */
    private int searchBiomeTree(float temperature, float humidity, float continentalness,
                                 float erosion, float depth, float weirdness) {
        // Only the first four parameters feed the hash; depth and weirdness affect only the
        // coherence check. Integer overflow simply wraps.
        int hash = Float.floatToIntBits(temperature) * 31
                + Float.floatToIntBits(humidity) * 17
                + Float.floatToIntBits(continentalness) * 13
                + Float.floatToIntBits(erosion) * 7;
        // hash % 60 lies in -59..59, and Math.abs maps it to 0..59.
        return Math.abs(hash % 60);
    }

    // Metrics accessors
    public long totalCells() { return totalCells.get(); }
    public long coherenceSkips() { return coherenceSkips.get(); }
    public long treeSearches() { return treeSearches.get(); }

    public double coherenceRate() {
        // The two counters are read separately, so the rate can be momentarily inconsistent under
        // concurrent resolves. Before any chunk is resolved, it returns 0.0.
        long total = coherenceSkips.get() + treeSearches.get();
        return total == 0 ? 0.0 : (double) coherenceSkips.get() / total;
    }
}
