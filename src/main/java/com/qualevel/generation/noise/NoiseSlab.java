/*
 * Holds a box of density values in one flat double array, addressed by world coordinates relative
 * to an origin. A slab is filled by bake, which calls a NoiseSampler once per voxel, or by
 * bakeFromArrays, which copies a precomputed array of equal length. sample and contains then read
 * it.
 */
package com.qualevel.generation.noise;

import java.util.Arrays;

/**
 * Pre-computed 3D density field for a 128x128xN chunk column block.
 * 
 * This class stores the entire density field for a region of chunks as a contiguous
 * {@code double[]} arena, avoiding per-voxel function overhead during terrain generation.
 * 
 * <p>Density values are laid out with X varying fastest, then Y, then Z.
 */
public final class NoiseSlab {

    private static final int DEFAULT_SIZE_XZ = 128;
    private static final int DEFAULT_SIZE_Y = 384;  // -64 to 319

    private final double[] densityField;
    private final int originX;
    private final int originY;
    private final int originZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    /**
     * Strides follow the X-fastest, then Y, then Z layout. With sizeX 128 and sizeY 384, strideZ
     * is 49152, so local (1, 2, 3) sits at 1 + 2*128 + 3*49152 = 147713.
     */
    private final int strideY;
    private final int strideZ;

    public NoiseSlab(int originX, int originY, int originZ, int sizeX, int sizeY, int sizeZ) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        
        this.strideY = sizeX;
        this.strideZ = sizeX * sizeY;
        
        this.densityField = new double[sizeX * sizeY * sizeZ];
    }

    /**
     * Region coordinates step in 128-block units, so region -1 starts at world X -128. Each slab
     * holds 128*384*128 = 6,291,456 doubles.
     */
    public static NoiseSlab forRegion(int regionX, int regionZ) {
        int worldX = regionX * DEFAULT_SIZE_XZ;
        int worldZ = regionZ * DEFAULT_SIZE_XZ;
        return new NoiseSlab(worldX, -64, worldZ, DEFAULT_SIZE_XZ, DEFAULT_SIZE_Y, DEFAULT_SIZE_XZ);
    }

    /**
     * No bounds check is made here, so the coordinates must satisfy contains.
     */
    public double sample(int worldX, int worldY, int worldZ) {
        int lx = worldX - originX;
        int ly = worldY - originY;
        int lz = worldZ - originZ;
        return densityField[lx + ly * strideY + lz * strideZ];
    }

    /**
     * Filling with a running index matches the stride layout because the loops nest Z outermost
     * and X innermost.
     */
    public void bake(NoiseSampler sampler) {
        int idx = 0;
        for (int z = 0; z < sizeZ; z++) {
            int wz = originZ + z;
            for (int y = 0; y < sizeY; y++) {
                int wy = originY + y;
                for (int x = 0; x < sizeX; x++) {
                    densityField[idx++] = sampler.sample(originX + x, wy, wz);
                }
            }
        }
    }

    /**
     * The array length must match exactly. Values are copied, so later writes to outputDensity
     * leave the slab unchanged.
     */
    public void bakeFromArrays(double[] outputDensity) {
        if (outputDensity.length != densityField.length) {
            throw new IllegalArgumentException(
                "Output array length " + outputDensity.length + 
                " does not match slab size " + densityField.length
            );
        }
        System.arraycopy(outputDensity, 0, densityField, 0, densityField.length);
    }

    public void clear() {
        Arrays.fill(densityField, 0.0);
    }

    /**
     * Returns the live backing array, so writes through it change the slab.
     */
    public double[] rawDensity() { return densityField; }
    public int originX() { return originX; }
    public int originY() { return originY; }
    public int originZ() { return originZ; }
    public int sizeX() { return sizeX; }
    public int sizeY() { return sizeY; }
    public int sizeZ() { return sizeZ; }

    public int totalSamples() { return densityField.length; }

    public boolean contains(int worldX, int worldY, int worldZ) {
        int lx = worldX - originX;
        int ly = worldY - originY;
        int lz = worldZ - originZ;
        return lx >= 0 && lx < sizeX && ly >= 0 && ly < sizeY && lz >= 0 && lz < sizeZ;
    }

    /**
     * Functional interface for density sampling.
     */
    @FunctionalInterface
    public interface NoiseSampler {
        double sample(int worldX, int worldY, int worldZ);
    }
}
