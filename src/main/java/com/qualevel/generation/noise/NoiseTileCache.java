package com.qualevel.generation.noise;

import com.qualevel.generation.simd.AtlasSimdNoise;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache for pre-computed noise tiles.
 * Tiles are kept in a ConcurrentHashMap keyed by tile coordinates.
 * 
 * Eviction strategy:
 * - Oldest creation time first when trimming to size
 * - Tiles outside a given radius can be evicted on request
 */
public final class NoiseTileCache {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/NoiseTile");
    
    /**
     * Default maximum number of tiles to cache.
     */
    private static final int DEFAULT_MAX_TILES = 64;
    
    /**
     * Values are futures, so a tile still being computed already holds its key, and concurrent
     * requests for it share one computation.
     */
    private final ConcurrentHashMap<Long, CompletableFuture<NoiseTile>> tileCache;
    private final AtomicLong cacheHits = new AtomicLong(0);
    private final AtomicLong cacheMisses = new AtomicLong(0);
    private final int maxTiles;
    
    /**
     * SIMD noise engine used for batching noise computations.
     */
    private final AtlasSimdNoise noiseEngine;
    
    public NoiseTileCache(int maxTiles) {
        this.maxTiles = maxTiles;
        // Here maxTiles is only an initial capacity hint; the limit is applied by trimToSize, not
        // on insert.
        this.tileCache = new ConcurrentHashMap<>(maxTiles);
        this.noiseEngine = new AtlasSimdNoise();
    }
    
    public NoiseTileCache() {
        this(DEFAULT_MAX_TILES);
    }
    
    /**
     * Gets or computes a noise tile for the given tile coordinates.
     * Thread-safe: uses ConcurrentHashMap with CompletableFuture for cache-and-compute pattern.
     * 
     * @param tileX Tile X coordinate (tile units, not blocks)
     * @param tileZ Tile Z coordinate (tile units, not blocks)
     * @return The noise tile (computed or cached)
     */
    public NoiseTile getOrCompute(int tileX, int tileZ) {
        long key = tileKey(tileX, tileZ);
        
        // The mapping function only creates the future; the tile itself is computed on the default
        // async executor, outside the map's locking.
        CompletableFuture<NoiseTile> future = tileCache.computeIfAbsent(key, k -> {
            cacheMisses.incrementAndGet();
            return CompletableFuture.supplyAsync(() -> computeTile(tileX, tileZ));
        });
        
        // A hit is counted only if the tile was already finished; a caller that finds a tile still
        // being computed counts as neither hit nor miss.
        if (future.isDone()) {
            cacheHits.incrementAndGet();
        }
        
        try {
            return future.join();
        } catch (Throwable t) {
            // join wraps a failure in CompletionException, caught here. Removing the failed future
            // lets the next request retry; the zero-filled fallback is returned but not cached.
            LOGGER.error("Failed to compute noise tile ({}, {})", tileX, tileZ, t);
            // Remove failed future from cache
            tileCache.remove(key);
            // Return empty tile as fallback
            return createEmptyTile(tileX, tileZ);
        }
    }
    
    /**
     * Gets or computes a noise tile for the given chunk coordinates.
     * Automatically converts chunk coordinates to tile coordinates.
     * 
     * @param chunkX Chunk X coordinate (chunks, not blocks)
     * @param chunkZ Chunk Z coordinate (chunks, not blocks)
     * @return The noise tile covering this chunk
     */
    public NoiseTile getForChunk(int chunkX, int chunkZ) {
        // Each tile covers 4x4 chunks = 64x64 blocks
        int tileX = Math.floorDiv(chunkX, 4);
        // floorDiv rounds toward negative infinity, so chunk -1 maps to tile -1 and chunk -5 to
        // tile -2; plain division would fold chunks -3..3 into tile 0.
        int tileZ = Math.floorDiv(chunkZ, 4);
        return getOrCompute(tileX, tileZ);
    }
    
    /**
     * Evicts tiles outside the given center radius.
     * 
     * @param centerTileX Center tile X coordinate
     * @param centerTileZ Center tile Z coordinate
     * @param radiusTiles Radius in tile units
     */
    public void evictDistant(int centerTileX, int centerTileZ, int radiusTiles) {
        int evicted = 0;
        Iterator<Map.Entry<Long, CompletableFuture<NoiseTile>>> iterator = tileCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, CompletableFuture<NoiseTile>> entry = iterator.next();
            long key = entry.getKey();
            // Unpacks tileKey: the upper half is tileX, and the int cast of the lower half
            // restores the sign of tileZ.
            int tx = (int)(key >> 32);
            int tz = (int)(key & 0xFFFFFFFF);
            
            int dx = tx - centerTileX;
            int dz = tz - centerTileZ;
            int distSq = dx * dx + dz * dz;
            
            // Euclidean distance with a strict comparison, so tiles exactly at the radius stay.
            // Entries still being computed are removed too; callers already holding their future
            // still get the tile.
            if (distSq > radiusTiles * radiusTiles) {
                // ConcurrentHashMap iterators allow removal while other threads use the map.
                iterator.remove();
                evicted++;
            }
        }
        
        if (evicted > 0) {
            LOGGER.debug("Evicted {} distant noise tiles (cache size: {})", evicted, tileCache.size());
        }
    }
    
    /**
     * Trims the cache to the maximum number of tiles.
     * Evicts oldest tiles by creation time.
     */
    public void trimToSize() {
        // Only completed tiles are candidates, so with many tiles in flight fewer than toRemove
        // may go and the cache can stay above maxTiles.
        if (tileCache.size() <= maxTiles) {
            return;
        }
        
        int toRemove = tileCache.size() - maxTiles;
        long now = System.nanoTime();
        
        // Sort completed tiles by creation time
        // Only include completed futures to avoid blocking
        List<Map.Entry<Long, CompletableFuture<NoiseTile>>> entries = tileCache.entrySet().stream()
            .filter(e -> e.getValue().isDone())
            .sorted((a, b) -> {
                // join does not block here because the filter kept only finished futures.
                NoiseTile tileA = a.getValue().join();
                NoiseTile tileB = b.getValue().join();
                return Long.compare(tileA.creationTimeNanos(), tileB.creationTimeNanos());
            })
            .limit(toRemove)
            .toList();
        
        for (Map.Entry<Long, CompletableFuture<NoiseTile>> entry : entries) {
            tileCache.remove(entry.getKey());
        }
    }
    
    /**
     * Computes a noise tile for the given tile coordinates.
     * Uses SIMD-batched noise sampling.
     */
    private NoiseTile computeTile(int tileX, int tileZ) {
        long startNanos = System.nanoTime();
        
        final int fullSize = NoiseTile.FULL_SIZE;
        final int field2DSize = fullSize * fullSize;
        final int height3DSize = fullSize * NoiseTile.HEIGHT_SAMPLES * fullSize;
        
        // Calculate world coordinates from tile coordinates
        int worldX = tileX * NoiseTile.TILE_SIZE - NoiseTile.MARGIN;
        // The sampled area starts MARGIN blocks before the tile: tile 1 covers world X 60 to 131
        // inclusive, 72 columns.
        int worldZ = tileZ * NoiseTile.TILE_SIZE - NoiseTile.MARGIN;
        
        // Compute 2D biome fields using SIMD batching
        float[] temperatureField = computeField2D(worldX, worldZ, fullSize, 0.005f, 42);
        // Each field uses its own constant, passed as the Y coordinate, so the fields differ while
        // sharing one noise engine. The scale sets feature size, e.g. X 100 at 0.005 samples noise
        // at 0.5.
        float[] humidityField = computeField2D(worldX, worldZ, fullSize, 0.005f, 137);
        float[] erosionField = computeField2D(worldX, worldZ, fullSize, 0.01f, 271);
        float[] continentalnessField = computeField2D(worldX, worldZ, fullSize, 0.003f, 389);
        float[] peaksValleysField = computeField2D(worldX, worldZ, fullSize, 0.008f, 503);
        
        // Compute 3D density field using SIMD batching
        // Use quarter-resolution sampling to keep tile creation fast
        float[] densityField = computeField3D(worldX, worldZ, fullSize, NoiseTile.HEIGHT_SAMPLES, 0.02f, 619);
        
        long elapsed = System.nanoTime() - startNanos;
        LOGGER.debug("Computed noise tile ({}, {}) in {}ms ({} 2D + {} 3D samples)",
            tileX, tileZ, String.format("%.2f", elapsed / 1_000_000.0), field2DSize * 5, height3DSize);
        
        return new NoiseTile(tileX, tileZ, temperatureField, humidityField, 
                           erosionField, continentalnessField, peaksValleysField, densityField);
    }
    
    /**
     * Computes a 2D noise field using SIMD batching.
     * 
     * The AtlasSimdNoise.sampleNoiseBatch() API expects arrays of X, Y, Z coordinates.
     * For 2D fields, we pass Y=seed (a fixed value to differentiate field types).
     * 
     * @param startX Starting world X coordinate
     * @param startZ Starting world Z coordinate
     * @param size Field dimension (fullSize)
     * @param scale Noise frequency scale
     * @param seed Seed value for this field type (used as Y coordinate)
     * @return 1D array of noise values (size * size, X varying fastest)
     */
    private float[] computeField2D(int startX, int startZ, int size, float scale, int seed) {
        int totalSamples = size * size;
        
        // Batch sample for SIMD performance
        // Arrays are [z][x] flattened
        float[] xBatch = new float[totalSamples];
        float[] yBatch = new float[totalSamples];
        float[] zBatch = new float[totalSamples];
        
        int idx = 0;
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                xBatch[idx] = (startX + x) * scale;
                // Y stays constant across the field, so this samples a flat slice of 3D noise.
                yBatch[idx] = seed;  // Use seed as Y for 2D field
                zBatch[idx] = (startZ + z) * scale;
                idx++;
            }
        }
        
        // Use SIMD-batched noise sampling (pass 3 separate arrays)
        return noiseEngine.sampleNoiseBatch(xBatch, yBatch, zBatch);
    }
    
    /**
     * Computes a 3D density noise field using SIMD batching.
     * Samples at quarter-chunk Y resolution for performance.
     * 
     * @param startX Starting world X coordinate
     * @param startZ Starting world Z coordinate
     * @param size Field size (fullSize)
     * @param heightSamples Number of height samples (NoiseTile.HEIGHT_SAMPLES)
     * @param scale Noise frequency scale
     * @param seed Seed value for this field
     * @return 1D array of noise values (size * heightSamples * size, [y][z][x] flattened)
     */
    private float[] computeField3D(int startX, int startZ, int size, int heightSamples,
                                   float scale, int seed) {
        int totalSamples = size * heightSamples * size;
        
        // Batch sample for SIMD performance
        float[] xBatch = new float[totalSamples];
        float[] yBatch = new float[totalSamples];
        float[] zBatch = new float[totalSamples];
        
        int idx = 0;
        // Changing this loop order without changing NoiseTile.index3D would scramble density
        // lookups.
        for (int hy = 0; hy < heightSamples; hy++) {
            for (int z = 0; z < size; z++) {
                for (int x = 0; x < size; x++) {
                    xBatch[idx] = (startX + x) * scale;
                    // hy 0 is y = -64 and hy 95 is y = 316; here Y is scaled like X and Z, unlike
                    // in the 2D fields.
                    yBatch[idx] = (hy * 4 - 64) * scale;  // Quarter-chunk resolution starting at y=-64
                    zBatch[idx] = (startZ + z) * scale;
                    idx++;
                }
            }
        }
        
        return noiseEngine.sampleNoiseBatch(xBatch, yBatch, zBatch);
    }
    
    /**
     * Creates an empty fallback tile for error recovery.
     */
    private NoiseTile createEmptyTile(int tileX, int tileZ) {
        // Sizes must match those from computeTile so the NoiseTile accessors stay in range; every
        // value is 0.
        final int field2DSize = NoiseTile.FULL_SIZE * NoiseTile.FULL_SIZE;
        final int height3DSize = NoiseTile.FULL_SIZE * NoiseTile.HEIGHT_SAMPLES * NoiseTile.FULL_SIZE;
        
        return new NoiseTile(tileX, tileZ,
            new float[field2DSize],
            new float[field2DSize],
            new float[field2DSize],
            new float[field2DSize],
            new float[field2DSize],
            new float[height3DSize]);
    }
    
    /**
     * Encodes tile coordinates as a single long key.
     * Upper 32 bits: tileX, lower 32 bits: tileZ.
     */
    private static long tileKey(int tileX, int tileZ) {
        // Masking tileZ stops a negative Z from sign-extending over tileX: (1, -1) gives
        // 0x00000001FFFFFFFF.
        return ((long)tileX << 32) | (tileZ & 0xFFFFFFFFL);
    }
    
    /**
     * Gets the number of cache hits.
     */
    public long cacheHits() {
        return cacheHits.get();
    }
    
    /**
     * Gets the number of cache misses.
     */
    public long cacheMisses() {
        return cacheMisses.get();
    }
    
    /**
     * Gets the current number of cached tiles.
     */
    public int cacheSize() {
        return tileCache.size();
    }
    
    /**
     * Gets the cache hit rate as a fraction between 0 and 1.
     */
    public double hitRate() {
        long total = cacheHits.get() + cacheMisses.get();
        // Returns 0 before any lookup instead of dividing by zero.
        return total == 0 ? 0.0 : (double) cacheHits.get() / total;
    }
    
    /**
     * Clears all cached tiles and resets the statistics.
     */
    public void clear() {
        // Computations already started keep running, but their results can no longer be reached
        // through the cache.
        tileCache.clear();
        cacheHits.set(0);
        cacheMisses.set(0);
    }
}
