package com.qualevel.generation.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Three-tier caching model for region worldgen data.
 *
 * <h3>Architecture</h3>
 * <pre>
 *   L1 — Hot generation slots (4). Full-fidelity {@link RegionDataStore} instances
 *         handed directly to worker threads.
 *
 *   L2 — Warm evicted region data (16 default), access-ordered. {@link RegionDataStore}s
 *         with volumetric channels cleared once their generation completes.
 *
 *   L3 — Cold summaries. Per-region copy of the world-surface heightmap
 *         keyed in a concurrent hash map.
 * </pre>
 *
 * Worker threads call {@link #acquireForGeneration(int, int)} which returns
 * a {@code RegionDataStore} (from L1, L2 or freshly allocated). On completion the
 * caller invokes {@link #completeGeneration(int, int)} to migrate the data
 * into L2, and optionally calls {@link #evictDistant} to drop L3 entries
 * beyond a ring around a center region.
 *
 * <h3>Thread Safety</h3>
 * L1 is guarded by a {@link ReentrantLock}. L2 is a {@code LinkedHashMap}
 * guarded by its own lock. L3 is backed by {@link ConcurrentHashMap}.
 */
public final class TieredRegionCache {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/RegionCache");

    private static final int L1_SIZE = 4;
    private static final int DEFAULT_L2_SIZE = 16;
    private static final int DEFAULT_L3_SIZE = 64;

    private final RegionDataStore[] l1Stores = new RegionDataStore[L1_SIZE];
    /**
     * Key 0 marks an empty slot, but region (0,0) also encodes to 0. Lookups therefore also
     * require a non-null store.
     */
    private final long[] l1Keys = new long[L1_SIZE];
    /**
     * Slot cursor. It may overflow to negative; the & mask still yields 0..3.
     */
    private int l1Clock;
    private final ReentrantLock l1Lock = new ReentrantLock();

    private final int l2MaxSize;
    private final LinkedHashMap<Long, RegionDataStore> l2;
    private final ReentrantLock l2Lock = new ReentrantLock();

    private final ConcurrentHashMap<Long, int[]> l3Heightmaps;

    private final AtomicLong l1Hits = new AtomicLong();
    private final AtomicLong l2Hits = new AtomicLong();
    private final AtomicLong l3Hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();

    public TieredRegionCache() {
        this(DEFAULT_L2_SIZE);
    }

    public TieredRegionCache(int l2MaxSize) {
        this.l1Clock = 0;
        this.l2MaxSize = l2MaxSize;
        // The third argument selects access order, so even get() reorders entries. That is why
        // reads also take l2Lock.
        this.l2 = new LinkedHashMap<>(l2MaxSize, 0.75f, true);
        this.l3Heightmaps = new ConcurrentHashMap<>(DEFAULT_L3_SIZE);
    }

    /**
     * Returns a {@link RegionDataStore} suitable for generation, hitting
     * L1 &rarr; L2 &rarr; allocates fresh. The caller owns the reference
     * until it calls {@link #completeGeneration}.
     */
    public RegionDataStore acquireForGeneration(int regionX, int regionZ) {
        long key = regionKey(regionX, regionZ);

        // L1 fast path. The lock is held through the promotion below, so two workers missing L1
        // for the same region cannot each promote a store of their own.
        l1Lock.lock();
        try {
            for (int i = 0; i < L1_SIZE; i++) {
                // The key check alone would match empty slots for region (0,0).
                if (l1Keys[i] == key && l1Stores[i] != null) {
                    l1Hits.incrementAndGet();
                    return l1Stores[i];
                }
            }

            // L2 warm promote
            RegionDataStore fromL2 = removeFromL2(key);
            if (fromL2 != null) {
                l2Hits.incrementAndGet();
                promoteToL1(key, fromL2);
                return fromL2;
            }

            // L3 heightmap rehydration — allocate fresh with heightmap pre-warmed
            int[] cachedHeights = l3Heightmaps.get(key);
            RegionDataStore fresh = new RegionDataStore(regionX, regionZ);
            if (cachedHeights != null) {
                l3Hits.incrementAndGet();
                // Only the world-surface heightmap is restored. Every other channel starts zeroed.
                System.arraycopy(cachedHeights, 0, fresh.rawWorldSurface(), 0,
                        Math.min(cachedHeights.length, fresh.rawWorldSurface().length));
            } else {
                misses.incrementAndGet();
            }

            promoteToL1(key, fresh);
            return fresh;
        } finally {
            l1Lock.unlock();
        }
    }

    /**
     * Migrates a completed L1 entry into L2 (warm). The volumetric data
     * is cleared on the way.
     */
    public void completeGeneration(int regionX, int regionZ) {
        long key = regionKey(regionX, regionZ);

        RegionDataStore evicted = null;
        l1Lock.lock();
        try {
            for (int i = 0; i < L1_SIZE; i++) {
                if (l1Keys[i] == key && l1Stores[i] != null) {
                    evicted = l1Stores[i];
                    // Cleared key and store together mark the slot empty. If a round-robin
                    // promotion already displaced this region, it is taken from L2 below.
                    l1Stores[i] = null;
                    l1Keys[i] = 0;
                    break;
                }
            }
        } finally {
            l1Lock.unlock();
        }

        if (evicted == null) {
            evicted = removeFromL2(key);
        }
        if (evicted != null) {
            // Stripping is done before l2Lock, so the large array fills do not block other L2
            // users.
            evicted.stripVolumetric();
            demoteToL2(key, evicted);
        }
    }

    /**
     * Returns cached heightmap for a region if available (L1, L2, or L3).
     */
    public int[] lookupHeightmap(int regionX, int regionZ) {
        long key = regionKey(regionX, regionZ);

        l1Lock.lock();
        try {
            for (int i = 0; i < L1_SIZE; i++) {
                if (l1Keys[i] == key && l1Stores[i] != null) {
                    // Returns the store's live array. A generation still running on this region
                    // can change it under the caller.
                    return l1Stores[i].rawWorldSurface();
                }
            }
        } finally {
            l1Lock.unlock();
        }

        l2Lock.lock();
        try {
            RegionDataStore store = l2.get(key);
            if (store != null) return store.rawWorldSurface();
        } finally {
            l2Lock.unlock();
        }

        // Returns the stored copy itself. A caller writing to it changes the cached summary.
        return l3Heightmaps.get(key);
    }

    /**
     * Evicts L3 summaries for regions outside the given ring, bounding total
     * spatial memory usage.
     *
     * @param centerRegionX center region X
     * @param centerRegionZ center region Z
     * @param radiusRegions radius, in regions, of the ring to keep
     * @return number of evicted entries
     */
    public int evictDistant(int centerRegionX, int centerRegionZ, int radiusRegions) {
        int radiusSq = radiusRegions * radiusRegions;
        int evicted = 0;
        // ConcurrentHashMap iterators are weakly consistent, so entries added during the scan may
        // or may not be visited.
        Iterator<Map.Entry<Long, int[]>> it = l3Heightmaps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, int[]> entry = it.next();
            long key = entry.getKey();
            int rx = decodeRegionX(key);
            int rz = decodeRegionZ(key);
            int dx = rx - centerRegionX;
            int dz = rz - centerRegionZ;
            // Euclidean test, so the kept area is a disc. A region at exactly the radius is kept.
            if (dx * dx + dz * dz > radiusSq) {
                it.remove();
                evicted++;
            }
        }
        if (evicted > 0) {
            LOGGER.debug("Evicted {} distant L3 heightmap entries", evicted);
        }
        return evicted;
    }

    private void promoteToL1(long key, RegionDataStore store) {
        l1Lock.lock();
        try {
            // The mask equals a modulo only because L1_SIZE is a power of two.
            int slot = (l1Clock++) & (L1_SIZE - 1);
            if (l1Stores[slot] != null) {
                // Called while holding l1Lock, and demoteToL2 then takes l2Lock. The order is
                // always L1 before L2, and nothing takes them in reverse. The displaced store is
                // still being generated, so it keeps its volumetric data until completeGeneration.
                demoteToL2(l1Keys[slot], l1Stores[slot]);
            }
            l1Stores[slot] = store;
            l1Keys[slot] = key;
        } finally {
            l1Lock.unlock();
        }
    }

    private void demoteToL2(long key, RegionDataStore store) {
        RegionDataStore evictedFromL2 = null;
        long evictedKey = 0;

        l2Lock.lock();
        try {
            if (l2.size() >= l2MaxSize) {
                // With access order, the first entry is the least recently used one.
                var eldest = l2.entrySet().iterator();
                if (eldest.hasNext()) {
                    Map.Entry<Long, RegionDataStore> entry = eldest.next();
                    evictedKey = entry.getKey();
                    evictedFromL2 = entry.getValue();
                    eldest.remove();
                }
            }
            l2.put(key, store);
        } finally {
            l2Lock.unlock();
        }

        // Cascade to L3 (outside lock)
        if (evictedFromL2 != null) {
            // Only the L2 evictee reaches L3, and only its world-surface heightmap survives.
            demoteToL3(evictedKey, evictedFromL2);
        }
    }

    private void demoteToL3(long key, RegionDataStore store) {
        l3Heightmaps.put(key, store.copyWorldSurface());
    }

    private RegionDataStore removeFromL2(long key) {
        l2Lock.lock();
        try {
            return l2.remove(key);
        } finally {
            l2Lock.unlock();
        }
    }

    private static long regionKey(int regionX, int regionZ) {
        // Z is masked so that a negative value cannot sign-fill the X half. For example, (1, -1)
        // gives 0x00000001FFFFFFFF.
        return ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
    }

    private static int decodeRegionX(long key) {
        return (int) (key >> 32);
    }

    private static int decodeRegionZ(long key) {
        // The narrowing cast keeps the low 32 bits, restoring the signed Z.
        return (int) (key);
    }

    public long l1Hits() {
        return l1Hits.get();
    }

    public long l2Hits() {
        return l2Hits.get();
    }

    public long l3Hits() {
        return l3Hits.get();
    }

    public long misses() {
        return misses.get();
    }

    public int l2Size() {
        l2Lock.lock();
        try {
            return l2.size();
        } finally {
            l2Lock.unlock();
        }
    }

    public int l3Size() {
        return l3Heightmaps.size();
    }
}
