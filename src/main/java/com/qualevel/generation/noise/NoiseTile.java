package com.qualevel.generation.noise;

/**
 * A pre-computed noise tile covering 64x64 blocks with a 4-block margin.
 * Contains SoA float arrays for temperature, humidity, erosion, continentalness,
 * peaks/valleys, and 3D density field.
 * 
 * Each tile caches noise computations shared by the chunks it covers.
 */
public final class NoiseTile {
    
    /**
     * Base tile size in blocks (without margin).
     */
    public static final int TILE_SIZE = 64;
    
    /**
     * Margin around tile edges.
     */
    public static final int MARGIN = 4;
    
    /**
     * Full tile size including margins.
     */
    public static final int FULL_SIZE = TILE_SIZE + 2 * MARGIN; // 72
    
    /**
     * Number of 3D density samples per column (quarter-resolution).
     * Density is computed from y=-64 to y=316 in steps of 4.
     */
    public static final int HEIGHT_SAMPLES = 96;
    
    private final int tileX;
    private final int tileZ;
    
    // 2D biome noise fields: [FULL_SIZE][FULL_SIZE] stored as flat 1D arrays
    private final float[] temperatureField;
    private final float[] humidityField;
    private final float[] erosionField;
    private final float[] continentalnessField;
    private final float[] peaksValleysField;
    
    // 3D density field: [HEIGHT_SAMPLES][FULL_SIZE][FULL_SIZE] stored as flat 1D array
    // Indexed as: density[x + z*FULL_SIZE + y*FULL_SIZE*FULL_SIZE]
    private final float[] densityField;
    
    // Metadata
    private final long creationTimeNanos;
    
    /**
     * Creates a new noise tile with pre-computed fields.
     */
    public NoiseTile(int tileX, int tileZ, float[] temperatureField, float[] humidityField,
                     float[] erosionField, float[] continentalnessField, float[] peaksValleysField,
                     float[] densityField) {
        // Arrays are stored as given, not copied. Each 2D array needs FULL_SIZE * FULL_SIZE =
        // 5,184 entries and density needs 72 * 96 * 72 = 497,664, laid out as index2D and index3D
        // expect.
        this.tileX = tileX;
        this.tileZ = tileZ;
        this.temperatureField = temperatureField;
        this.humidityField = humidityField;
        this.erosionField = erosionField;
        this.continentalnessField = continentalnessField;
        this.peaksValleysField = peaksValleysField;
        this.densityField = densityField;
        // nanoTime values only compare within one JVM run; they give an order, not a wall-clock
        // time.
        this.creationTimeNanos = System.nanoTime();
    }
    
    /**
     * Gets the temperature noise value at a specific local position within the tile.
     * Position coordinates are relative to the tile origin (0-63), not the margin.
     * 
     * @param localX Local X coordinate (0-63)
     * @param localZ Local Z coordinate (0-63)
     * @return Temperature noise value
     */
    public float temperature(int localX, int localZ) {
        // Offset by MARGIN to access the data array (includes margin)
        return temperatureField[index2D(localX + MARGIN, localZ + MARGIN)];
    }
    
    /**
     * Gets the humidity noise value at a specific local position within the tile.
     * 
     * @param localX Local X coordinate (0-63)
     * @param localZ Local Z coordinate (0-63)
     * @return Humidity noise value
     */
    public float humidity(int localX, int localZ) {
        // Because of the margin, local coordinates from -4 to 67 still fall inside the array; only
        // 0 to 63 belong to the tile itself.
        return humidityField[index2D(localX + MARGIN, localZ + MARGIN)];
    }
    
    /**
     * Gets the erosion noise value at a specific local position within the tile.
     * 
     * @param localX Local X coordinate (0-63)
     * @param localZ Local Z coordinate (0-63)
     * @return Erosion noise value
     */
    public float erosion(int localX, int localZ) {
        return erosionField[index2D(localX + MARGIN, localZ + MARGIN)];
    }
    
    /**
     * Gets the continentalness noise value at a specific local position within the tile.
     * 
     * @param localX Local X coordinate (0-63)
     * @param localZ Local Z coordinate (0-63)
     * @return Continentalness noise value
     */
    public float continentalness(int localX, int localZ) {
        return continentalnessField[index2D(localX + MARGIN, localZ + MARGIN)];
    }
    
    /**
     * Gets the peaks/valleys noise value at a specific local position within the tile.
     * 
     * @param localX Local X coordinate (0-63)
     * @param localZ Local Z coordinate (0-63)
     * @return Peaks/valleys noise value
     */
    public float peaksValleys(int localX, int localZ) {
        return peaksValleysField[index2D(localX + MARGIN, localZ + MARGIN)];
    }
    
    /**
     * Gets the 3D density noise value at a specific local position and height.
     * 
     * Height samples are at quarter-chunk resolution:
     * - heightSample 0 = y=-64
     * - heightSample 1 = y=-60
     * - heightSample 2 = y=-56
     * - ...
     * - heightSample 95 = y=316
     * 
     * @param localX Local X coordinate (0-63)
     * @param heightSample Height sample index (0-95)
     * @param localZ Local Z coordinate (0-63)
     * @return Density value
     */
    public float density(int localX, int heightSample, int localZ) {
        // The margin applies to X and Z only, not to heightSample: local (0, 0) at sample 0 maps
        // to index3D(4, 0, 4) = 4 * 72 + 4 = 292.
        return densityField[index3D(localX + MARGIN, heightSample, localZ + MARGIN)];
    }
    
    /**
     * Gets the tile's X coordinate (in tile units).
     */
    public int tileX() {
        return tileX;
    }
    
    /**
     * Gets the tile's Z coordinate (in tile units).
     */
    public int tileZ() {
        return tileZ;
    }
    
    /**
     * Gets the time (nanos) when this tile was created.
     * Used for oldest-first eviction.
     */
    public long creationTimeNanos() {
        return creationTimeNanos;
    }
    
    /**
     * Calculates approximate memory footprint in bytes.
     */
    public long memoryBytes() {
        // Counts only the six float arrays: 72 * 72 * 4 = 20,736 bytes per 2D field and 72 * 96 *
        // 72 * 4 = 1,990,656 for density, 2,094,336 in all. The 4L keeps the arithmetic in long.
        long field2D = FULL_SIZE * FULL_SIZE * 4L; // float = 4 bytes
        long field3D = FULL_SIZE * HEIGHT_SAMPLES * FULL_SIZE * 4L;
        return field2D * 5 + field3D; // 5 2D fields + 1 3D field
    }
    
    /**
     * Converts 2D coordinates to flat 1D array index.
     * Layout: index = x + z * FULL_SIZE
     */
    private static int index2D(int x, int z) {
        // Must match the z-outer, x-inner fill order in NoiseTileCache.computeField2D.
        return z * FULL_SIZE + x;
    }
    
    /**
     * Converts 3D coordinates to flat 1D array index.
     * Layout: index = x + z * FULL_SIZE + y * FULL_SIZE * FULL_SIZE
     * X varies fastest, then Z, then Y.
     */
    private static int index3D(int x, int y, int z) {
        // Must match the y, z, x loop order in NoiseTileCache.computeField3D; one Y step skips 72
        // * 72 = 5,184 entries.
        return (y * FULL_SIZE + z) * FULL_SIZE + x;
    }
}
