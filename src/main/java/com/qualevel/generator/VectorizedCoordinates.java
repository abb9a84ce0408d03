package com.qualevel.generator;

import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.VectorSpecies;

/**
 * Vectorized coordinate arrays for SIMD density function evaluation.
 *
 * <p>Instead of passing single (x, y, z) coordinate triplets through the
 * DensityFunction tree, this class packs multiple coordinate triplets
 * into vector-aligned arrays. Using Java's Vector API, operations
 * on these arrays can be vectorized.</p>
 *
 * <p>Layout: x, y, z arrays where lane i contains coordinate i.
 * The number of lanes matches {@link #SPECIES} length:
 * 256-bit AVX2 = 8 lanes, 512-bit AVX-512F = 16 lanes,
 * 128-bit NEON = 4 lanes.</p>
 */
public final class VectorizedCoordinates {

    public static final VectorSpecies<Float> SPECIES = FloatVector.SPECIES_PREFERRED;

    private final float[] xCoords;
    private final float[] yCoords;
    private final float[] zCoords;
    private final int count;

    /**
     * Create vectorized coordinates with the given capacity.
     * The capacity will be rounded up to the nearest SPECIES length multiple.
     *
     * @param count Number of coordinate triplets to store
     */
    public VectorizedCoordinates(int count) {
        // With count 10 and 8 lanes there are 16 slots, so the last vector load stays in bounds.
        // count() then reports 16, not 10.
        int aligned = alignUp(count, SPECIES.length());
        this.xCoords = new float[aligned];
        this.yCoords = new float[aligned];
        this.zCoords = new float[aligned];
        this.count = aligned;
    }

    /**
     * Create vectorized coordinates from existing arrays.
     *
     * @param xCoords X coordinate array
     * @param yCoords Y coordinate array
     * @param zCoords Z coordinate array
     */
    public VectorizedCoordinates(float[] xCoords, float[] yCoords, float[] zCoords) {
        // The arrays are stored as given, not copied, so writes from either side are shared. No
        // padding is added here, so a vector read at offset needs offset plus the lane count to
        // fit within each array.
        this.xCoords = xCoords;
        this.yCoords = yCoords;
        this.zCoords = zCoords;
        // count is taken from xCoords only; yCoords and zCoords are assumed to be at least as
        // long.
        this.count = xCoords.length;
    }

    /**
     * Set coordinate values for the given lane index.
     */
    public void setPosition(int index, float x, float y, float z) {
        // index must be below the array length. Slots past the requested count exist only as
        // padding added by alignUp.
        xCoords[index] = x;
        yCoords[index] = y;
        zCoords[index] = z;
    }

    /**
     * Get the X coordinate array. Used by vectorized density functions.
     */
    public float[] xCoords() { return xCoords; }

    /**
     * Get the Y coordinate array.
     */
    public float[] yCoords() { return yCoords; }

    /**
     * Get the Z coordinate array.
     */
    public float[] zCoords() { return zCoords; }

    /**
     * Number of coordinate slots (array length).
     */
    public int count() { return count; }

    /**
     * Number of lanes matching the active SPECIES.
     */
    public int laneCount() { return SPECIES.length(); }

    // Rounds up to a multiple of alignment, which must be a power of two
    private static int alignUp(int value, int alignment) {
        // For value 10 and alignment 8, (10 + 7) & ~7 = 17 & ~7 = 16.
        return (value + alignment - 1) & ~(alignment - 1);
    }
}
