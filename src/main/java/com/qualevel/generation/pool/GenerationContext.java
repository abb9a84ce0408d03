/*
 * Holds one set of preallocated scratch arrays, a reusable mutable position, BitSets keyed by size
 * and a 16-entry short counter array, all handed out by reference for callers to fill during one
 * generation pass. A caller that writes into the block, density, biome or noise array reports how
 * far it wrote through the matching mark method. reset then zeros only that prefix, clears the
 * BitSets and counters, and bumps a reuse counter. Nothing here synchronises access, so an
 * instance must not be used by two threads at once.
 */
package com.qualevel.generation.pool;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2338;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pooled generation context -- pre-allocated buffers reused across chunk generations.
 * All array-backed pools use dirty-range tracking to only zero what was actually written,
 * minimizing clearing overhead from O(max size) to O(actual chunk usage).
 */
public final class GenerationContext {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/GenPool");

    private static final int SECTION_SIZE  = 16;
    private static final int SECTION_COUNT = 24;
    /**
     * 24 sections of 16 give 384 rows, so each full-chunk buffer below holds 16*16*384 = 98,304
     * entries.
     */
    private static final int WORLD_HEIGHT  = SECTION_COUNT * SECTION_SIZE;

    // ---- Block buffer (full chunk: 16*16*384 = 98,304 entries) ----
    static final int BLOCK_BUFFER_SIZE = SECTION_SIZE * SECTION_SIZE * WORLD_HEIGHT;
    private final int[] blockPalette = new int[BLOCK_BUFFER_SIZE];

    // ---- SIMD density buffer (pre-allocated, reused every chunk) ----
    static final int DENSITY_BUFFER_SIZE = SECTION_SIZE * SECTION_SIZE * WORLD_HEIGHT;
    private final double[] densityBuffer = new double[DENSITY_BUFFER_SIZE];

    // ---- Heightmap buffer (16x16 = 256) ----
    static final int HEIGHTMAP_BUFFER_SIZE = SECTION_SIZE * SECTION_SIZE;
    private final int[] heightmapBuffer = new int[HEIGHTMAP_BUFFER_SIZE];

    // ---- Biome buffer (16x16x6 = 1536) ----
    static final int BIOME_BUFFER_SIZE = 1536;
    private final int[] biomeBuffer = new int[BIOME_BUFFER_SIZE];

    // ---- Noise intermediate buffer for reuse across octaves ----
    static final int NOISE_COLUMN_SIZE = 2425;
    private final double[] noiseColumnCache = new double[NOISE_COLUMN_SIZE];

    // ---- Reusable mutable block position ----
    private final class_2338.class_2339 pos = new class_2338.class_2339();

    // ---- Reusable BitSet pools ----
    private final Map<Integer, BitSet> bitSetPool = new HashMap<>();

    // ---- Block state census ----
    private final short[] blockStateCounts = new short[SECTION_SIZE];

    // ---- Dirty-range tracking ----
    private int blockDirtyMark       = 0;
    /**
     * Each mark is an exclusive upper index into its array: reset fills [0, mark) and then sets
     * the mark back to 0, so anything written past a reported mark survives into the next use.
     */
    private int densityDirtyMark     = 0;
    private int biomeDirtyMark       = 0;
    private int noiseDirtyMark       = 0;

    // ---- Usage tracking ----
    private long reuseCount = 0;

    /**
     * Clears only the reported prefixes, so a buffer written without a matching mark call keeps
     * its old values; the heightmap array is not touched here.
     */
    public void reset() {
        if (blockDirtyMark > 0) { Arrays.fill(blockPalette, 0, blockDirtyMark, 0);          blockDirtyMark = 0; }
        if (densityDirtyMark > 0) { Arrays.fill(densityBuffer, 0, densityDirtyMark, 0.0);    densityDirtyMark = 0; }
        if (biomeDirtyMark > 0) { Arrays.fill(biomeBuffer, 0, biomeDirtyMark, 0);           biomeDirtyMark = 0; }
        if (noiseDirtyMark > 0) { Arrays.fill(noiseColumnCache, 0, noiseDirtyMark, 0.0);    noiseDirtyMark = 0; }

        pos.method_10103(0, 0, 0);
        // Every pooled BitSet is cleared but kept, so the map only grows as new sizes are
        // requested.
        bitSetPool.values().forEach(BitSet::clear);
        Arrays.fill(blockStateCounts, (short) 0);
        reuseCount++;
    }

    public class_2338.class_2339 pos() {
        return pos;
    }

    /**
     * Returns the one BitSet stored for this size and creates it on the first request; two callers
     * that ask for the same size in one pass share and overwrite the same set.
     */
    public BitSet getBitSet(int size) {
        return bitSetPool.computeIfAbsent(size, BitSet::new);
    }

    public short[] blockStateCounts() {
        return blockStateCounts;
    }

    public int[] blockPalette() {
        return blockPalette;
    }

    /**
     * Math.max keeps the highest mark seen since the last reset, so smaller or repeated calls are
     * harmless; a mark above the array length makes the next reset throw from Arrays.fill.
     */
    public void markBlocksDirty(int upToIndex) {
        blockDirtyMark = Math.max(blockDirtyMark, upToIndex);
    }

    public double[] densityBuffer() {
        return densityBuffer;
    }

    public void markDensityDirty(int upToIndex) {
        densityDirtyMark = Math.max(densityDirtyMark, upToIndex);
    }

    public int[] heightmapBuffer() {
        return heightmapBuffer;
    }

    public int[] biomeBuffer() {
        return biomeBuffer;
    }

    public void markBiomesDirty(int upToIndex) {
        biomeDirtyMark = Math.max(biomeDirtyMark, upToIndex);
    }

    public double[] noiseColumnCache() {
        return noiseColumnCache;
    }

    public void markNoiseDirty(int upToIndex) {
        noiseDirtyMark = Math.max(noiseDirtyMark, upToIndex);
    }

    public long reuseCount() {
        return reuseCount;
    }

    /**
     * Counts only the five primitive arrays, at 4 bytes per int and 8 per double: 393,216 +
     * 786,432 + 1,024 + 6,144 + 19,400 = 1,206,216 bytes; the BitSets, counters and position are
     * left out.
     */
    public long memoryFootprint() {
        return
            4L * blockPalette.length +
            8L * densityBuffer.length +
            4L * heightmapBuffer.length +
            4L * biomeBuffer.length +
            8L * noiseColumnCache.length;
    }
}
