package com.qualevel.io.columnar;

import com.qualevel.io.compression.DeltaChunkCompression;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores only what changes from procedural generation baseline.
 *
 * <h3>Concept</h3>
 * <p>In a procedurally generated world, the seed deterministically produces the
 * initial state of every chunk. Players modify only a fraction of the world.
 * Instead of storing the full chunk, we store only the delta from the procedural
 * baseline, and nothing at all for untouched chunks.
 *
 * <h3>How It Works</h3>
 * <ol>
 *   <li>On chunk save: if the chunk differs from the baseline, compute and store a delta</li>
 *   <li>On chunk load: regenerate procedurally, then apply delta if exists</li>
 *   <li>If no delta exists: chunk is regenerated from seed (zero storage cost)</li>
 *   <li>If the stored entry is not a usable delta: load the chunk from disk</li>
 * </ol>
 */
public final class DeltaChunkStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/DeltaStorage");

    /** Index: chunk position → delta entry */
    private final ConcurrentHashMap<Long, DeltaEntry> deltaIndex;

    /** Compaction compression for stored deltas */
    private final DeltaChunkCompression compression;

    /** Stats */
    private final AtomicLong regenerations = new AtomicLong(0);
    private final AtomicLong deltaLoads = new AtomicLong(0);
    private final AtomicLong fullDiskLoads = new AtomicLong(0);

    public DeltaChunkStorage(DeltaChunkCompression compression) {
        this.deltaIndex = new ConcurrentHashMap<>(4096);
        this.compression = compression;
    }

    /**
     * Checks if a chunk has player modifications (delta stored).
     */
    public boolean hasPlayerModifications(int chunkX, int chunkZ) {
        return deltaIndex.containsKey(chunkKey(chunkX, chunkZ));
    }

    /**
     * Loads a chunk using the hybrid approach:
     * <ol>
     *   <li>Regenerate base chunk from procedural parameters</li>
     *   <li>Apply player modifications delta on top</li>
     *   <li>If no delta: return regenerated chunk directly</li>
     * </ol>
     *
     * @param chunkX        chunk X coordinate
     * @param chunkZ        chunk Z coordinate
     * @param regenerator   function that produces procedural baseline for this chunk
     * @param diskLoader    fallback: load from disk if the delta is not usable
     * @return chunk data (either regenerated or delta-applied)
     */
    public byte[] load(int chunkX, int chunkZ,
                       ChunkRegenerator regenerator,
                       ChunkDiskLoader diskLoader) {

        // The key uses the same layout as chunkKey below, so the same coordinates always map to
        // the same index entry.
        long key = chunkKey(chunkX, chunkZ);
        DeltaEntry entry = deltaIndex.get(key);

        // No entry means the chunk matched its baseline at the last save, so it is rebuilt from
        // the seed with no stored data.
        if (entry == null) {
            // No modifications — pure procedural generation
            regenerations.incrementAndGet();
            return regenerator.regenerate(chunkX, chunkZ);
        }

        // Has modifications — regenerate base + apply delta
        if (entry.isDeltaValid()) {
            // The delta is relative to the baseline, so the base must be regenerated before the
            // delta is applied.
            deltaLoads.incrementAndGet();
            byte[] base = regenerator.regenerate(chunkX, chunkZ);
            return compression.applyDelta(base, entry.compactDelta());
        }

        // Entry is not a usable delta — fall back to disk
        fullDiskLoads.incrementAndGet();
        // An entry exists but is not a usable delta: computeDelta did not report a delta, or its
        // data was null or empty. The chunk is then read from disk.
        LOGGER.debug("Delta stale for chunk ({}, {}), falling back to disk", chunkX, chunkZ);
        return diskLoader.loadFromDisk(chunkX, chunkZ);
    }

    /**
     * Records modifications made to a chunk, computing the delta against
     * the procedural baseline.
     *
     * @param chunkX        chunk X coordinate
     * @param chunkZ        chunk Z coordinate
     * @param currentData   current chunk state (after player modifications)
     * @param baseline      procedurally generated baseline for this delta calculation
     */
    public void recordSave(int chunkX, int chunkZ, byte[] currentData, byte[] baseline) {
        long key = chunkKey(chunkX, chunkZ);

        // A chunk identical to its baseline drops its entry, so later loads take the pure
        // regeneration path.
        if (Arrays.equals(currentData, baseline)) {
            // No actual modifications — remove any stale delta
            deltaIndex.remove(key);
            return;
        }

        // Compute delta against current chain length
        DeltaEntry existing = deltaIndex.get(key);
        // The previous entry's chain length is passed to computeDelta, and the length it returns
        // is stored for the next save.
        int chainLength = existing != null ? existing.chainLength() : 0;

        DeltaChunkCompression.DeltaResult result =
                compression.computeDelta(baseline, currentData, chainLength);

        // This replaces any older entry entirely. The nanoTime stamp is only comparable with other
        // nanoTime readings in the same JVM.
        deltaIndex.put(key, new DeltaEntry(
                result.data(),
                result.isDelta(),
                result.chainLength(),
                System.nanoTime()
        ));
    }

    /**
     * Invalidates the delta for a chunk that should be regenerated fresh
     * from seed.
     */
    public void invalidate(int chunkX, int chunkZ) {
        deltaIndex.remove(chunkKey(chunkX, chunkZ));
    }

    /**
     * Clears all deltas in a region (32×32 chunks).
     */
    public void clearRegion(int regionX, int regionZ) {
        // A region is 32 chunks wide, so the region is the chunk coordinate shifted right by 5.
        // The arithmetic shift places negative chunks in negative regions, for example chunk -1 in
        // region -1.
        deltaIndex.entrySet().removeIf(e -> {
            long key = e.getKey();
            // This unpacks chunkKey: the high half is X, and truncating to int yields Z with its
            // sign.
            int cx = (int) (key >> 32);
            int cz = (int) key;
            return (cx >> 5) == regionX && (cz >> 5) == regionZ;
        });
    }

    /**
     * Clears all stored deltas.
     */
    public void clear() {
        deltaIndex.clear();
    }

    // --- Stats ---

    public long regenerations() { return regenerations.get(); }
    public long deltaLoads() { return deltaLoads.get(); }
    public long fullDiskLoads() { return fullDiskLoads.get(); }
    public int indexSize() { return deltaIndex.size(); }
    public double regenerationRate() {
        // This is the fraction of loads served by regeneration alone. It is 0 before any load,
        // which avoids dividing by zero.
        long total = regenerations.get() + deltaLoads.get() + fullDiskLoads.get();
        return total == 0 ? 0 : (double) regenerations.get() / total;
    }

    // --- Internal ---

    private static long chunkKey(int chunkX, int chunkZ) {
        // X goes in the high 32 bits and Z in the low 32 bits. Masking Z stops a negative Z from
        // sign-extending over X; for example (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Interface for generating base chunk data from procedural parameters.
     */
    @FunctionalInterface
    public interface ChunkRegenerator {
        byte[] regenerate(int chunkX, int chunkZ);
    }

    /**
     * Interface for loading chunk data from disk storage.
     */
    @FunctionalInterface
    public interface ChunkDiskLoader {
        byte[] loadFromDisk(int chunkX, int chunkZ);
    }

    /**
     * Entry in the delta index.
     */
    record DeltaEntry(byte[] compactDelta, boolean isDelta, int chainLength, long timestampNanos) {
        boolean isDeltaValid() {
            // This is what load uses to choose between applying the delta and falling back to
            // disk.
            return isDelta && compactDelta != null && compactDelta.length > 0;
        }
    }
}
