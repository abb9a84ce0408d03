/*
 * Holds worldgen data for an 8x8 chunk area in flat primitive arrays that are allocated once in
 * the constructor: three column heightmaps, three quarter-resolution volumes (biome id, density,
 * aquifer level), a fixed-capacity list of structure boxes, and one status bit mask per chunk.
 * Accessors turn 2D or 3D coordinates into flat indices. The raw accessors expose the live arrays
 * for bulk work. stripVolumetric empties the volumes and the box list but keeps heightmaps and
 * status bits.
 */
package com.qualevel.generation.cache;

import java.util.Arrays;

/**
 * A contiguous memory arena holding structured, query-ready worldgen data for
 * an 8&times;8 chunk region (128&times;128 blocks).
 *
 * <p>Layout:
 * <ul>
 *   <li>Heightmaps as flat 128&times;128 column arrays.</li>
 *   <li>Biome ids, densities and aquifer fluid levels in a quarter-resolution volume.</li>
 *   <li>One status bit mask per chunk.</li>
 * </ul>
 *
 * The region is sampled at quarter resolution,
 * giving a 32&times;96&times;32 quarter-resolution volume for 3D noise samples.
 */
public final class RegionDataStore {

    public static final int REGION_CHUNKS = 8;
    public static final int REGION_BLOCKS = REGION_CHUNKS * 16;

    /**
     * 128 / 4 gives 32 quarter cells per horizontal axis, and QUARTER_RES_Y takes a 384-block
     * column to 96 layers, so QUARTER_VOLUME is 32 * 32 * 96 = 98304 cells per channel.
     */
    private static final int QUARTER_RES_XZ = REGION_BLOCKS / 4;
    private static final int QUARTER_RES_Y = 384 / 4;
    private static final int HEIGHTMAP_SIZE = REGION_BLOCKS * REGION_BLOCKS;
    private static final int QUARTER_VOLUME = QUARTER_RES_XZ * QUARTER_RES_XZ * QUARTER_RES_Y;
    private static final int MAX_STRUCTURES = 256;
    /**
     * Each structure box takes six consecutive longs, so 256 boxes need 1536 longs.
     */
    private static final int LONGS_PER_BBOX = 6;

    private final int[] oceanFloorHeight;
    private final int[] worldSurfaceHeight;
    private final int[] motionBlockingHeight;

    private final int[] biomeIds;

    private final double[] densityCache;

    private final int[] aquiferFluidLevels;

    private final long[] structureBoundingBoxes;
    /**
     * Counts the boxes stored so far; slots at or beyond structureCount * 6 hold stale or zero
     * values.
     */
    private int structureCount;

    /** One status bit mask per chunk (8×8 = 64 chunks), bit index = status ordinal. */
    private final long[] statusBits;

    private final int regionX;
    private final int regionZ;

    public RegionDataStore(int regionX, int regionZ) {
        this.regionX = regionX;
        this.regionZ = regionZ;

        this.oceanFloorHeight = new int[HEIGHTMAP_SIZE];
        this.worldSurfaceHeight = new int[HEIGHTMAP_SIZE];
        this.motionBlockingHeight = new int[HEIGHTMAP_SIZE];

        this.biomeIds = new int[QUARTER_VOLUME];
        this.densityCache = new double[QUARTER_VOLUME];
        this.aquiferFluidLevels = new int[QUARTER_VOLUME];

        this.structureBoundingBoxes = new long[MAX_STRUCTURES * LONGS_PER_BBOX];
        this.structureCount = 0;

        this.statusBits = new long[REGION_CHUNKS * REGION_CHUNKS];
    }

    /**
     * Heightmaps are row-major with X varying fastest, so (5, 2) maps to 5 + 2 * 128 = 261.
     * Coordinates are not range-checked: localX 128 reads column 0 of the next row, and an index
     * past the array end throws.
     */
    public int getWorldSurfaceHeight(int localX, int localZ) {
        return worldSurfaceHeight[localX + localZ * REGION_BLOCKS];
    }

    public void setWorldSurfaceHeight(int localX, int localZ, int height) {
        worldSurfaceHeight[localX + localZ * REGION_BLOCKS] = height;
    }

    public int getOceanFloorHeight(int localX, int localZ) {
        return oceanFloorHeight[localX + localZ * REGION_BLOCKS];
    }

    public void setOceanFloorHeight(int localX, int localZ, int height) {
        oceanFloorHeight[localX + localZ * REGION_BLOCKS] = height;
    }

    public int getMotionBlockingHeight(int localX, int localZ) {
        return motionBlockingHeight[localX + localZ * REGION_BLOCKS];
    }

    public void setMotionBlockingHeight(int localX, int localZ, int height) {
        motionBlockingHeight[localX + localZ * REGION_BLOCKS] = height;
    }

    /**
     * Quarter volumes index X fastest, then Z, then Y, so (1, 2, 3) maps to 1 + 2 * 32 + 3 * 1024
     * = 3137.
     */
    public int getBiomeId(int qx, int qy, int qz) {
        return biomeIds[qx + qz * QUARTER_RES_XZ + qy * QUARTER_RES_XZ * QUARTER_RES_XZ];
    }

    public void setBiomeId(int qx, int qy, int qz, int biomeId) {
        biomeIds[qx + qz * QUARTER_RES_XZ + qy * QUARTER_RES_XZ * QUARTER_RES_XZ] = biomeId;
    }

    public double getDensity(int qx, int qy, int qz) {
        return densityCache[qx + qz * QUARTER_RES_XZ + qy * QUARTER_RES_XZ * QUARTER_RES_XZ];
    }

    public void setDensity(int qx, int qy, int qz, double density) {
        densityCache[qx + qz * QUARTER_RES_XZ + qy * QUARTER_RES_XZ * QUARTER_RES_XZ] = density;
    }

    /**
     * Gives the flat index of a chunk's first quarter cell in the bottom layer, since each chunk
     * spans 4 quarter cells per axis: chunk (2, 3) gives 2 * 4 + 3 * 4 * 32 = 392. Add qy * 1024
     * to reach a higher layer.
     */
    public int getDensityOffset(int localChunkX, int localChunkZ) {
        return localChunkX * (16 / 4) + localChunkZ * (16 / 4) * QUARTER_RES_XZ;
    }

    /**
     * Returns the backing array itself, so any write by the caller changes this store directly.
     */
    public double[] rawDensity() {
        return densityCache;
    }

    public int[] rawWorldSurface() {
        return worldSurfaceHeight;
    }

    public int[] rawOceanFloor() {
        return oceanFloorHeight;
    }

    /** Longs per bounding box: [minX, minY, minZ, maxX, maxY, maxZ]. */
    public void addStructureBBox(long x1, long y1, long z1, long x2, long y2, long z2) {
        // Once 256 boxes are stored, each further box is dropped with no signal to the caller.
        if (structureCount >= MAX_STRUCTURES) return;
        int base = structureCount * LONGS_PER_BBOX;
        structureBoundingBoxes[base] = x1;
        structureBoundingBoxes[base + 1] = y1;
        structureBoundingBoxes[base + 2] = z1;
        structureBoundingBoxes[base + 3] = x2;
        structureBoundingBoxes[base + 4] = y2;
        structureBoundingBoxes[base + 5] = z2;
        structureCount++;
    }

    public int structureCount() {
        return structureCount;
    }

    public void markStatus(int localChunkX, int localChunkZ, int statusOrdinal) {
        // Chunks are indexed x + z * 8, so local chunk coordinates run 0..7. Each status ordinal
        // takes one bit of a long, so ordinals run 0..63.
        int idx = localChunkX + localChunkZ * REGION_CHUNKS;
        statusBits[idx] |= 1L << statusOrdinal;
    }

    public boolean hasStatus(int localChunkX, int localChunkZ, int statusOrdinal) {
        int idx = localChunkX + localChunkZ * REGION_CHUNKS;
        return (statusBits[idx] & (1L << statusOrdinal)) != 0;
    }

    /**
     * Clears the bulk volumetric data and structure boxes, keeping heightmaps and metadata.
     * Called when demoting data from L1 hot storage to L2 warm storage.
     */
    public void stripVolumetric() {
        // Heightmaps, status bits and region coordinates survive. The old boxes are not zeroed;
        // resetting structureCount lets later adds overwrite them.
        Arrays.fill(densityCache, 0);
        Arrays.fill(biomeIds, 0);
        Arrays.fill(aquiferFluidLevels, 0);
        structureCount = 0;
    }

    /**
     * Unlike rawWorldSurface, this returns an independent copy, so it stays unchanged when the
     * store is later written or stripped.
     */
    public int[] copyWorldSurface() {
        return Arrays.copyOf(worldSurfaceHeight, worldSurfaceHeight.length);
    }

    public int regionX() {
        return regionX;
    }

    public int regionZ() {
        return regionZ;
    }
}
