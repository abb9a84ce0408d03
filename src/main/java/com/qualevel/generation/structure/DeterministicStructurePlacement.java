/*
 * Finds which structure, if any, starts in a chunk by asking each registry entry in turn, and
 * caches the answer in a fixed 16384-slot direct-mapped table keyed by the packed chunk position.
 * Reads use an optimistic stamp from one of 16 StampedLocks chosen by slot index, and writes take
 * that lock's write lock. A miss is computed outside the lock, so concurrent misses on the same
 * slot may each compute and write. getStructureReferences builds on getStructureStart by scanning
 * a square of nearby chunks and keeping the starts the registry says can reach the centre.
 */
package com.qualevel.generation.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.StampedLock;

import net.minecraft.class_1923;
import net.minecraft.class_7151;

import org.jetbrains.annotations.Nullable;

public final class DeterministicStructurePlacement {

    private final long worldSeed;
    private final AtlasStructureRegistry placements;

    /**
     * Keeps the low 14 bits of the hash, so an index always falls in 0..16383; the key and value
     * arrays must stay this size.
     */
    private static final int CACHE_MASK = 16384 - 1;
    private final long[] cacheKeys = new long[16384];
    private final StructureStartInfo[] cacheValues = new StructureStartInfo[16384];
    /**
     * Each lock guards 1024 consecutive slots, so writers to distant slots do not block each
     * other.
     */
    private final StampedLock[] cacheLocks;

    public DeterministicStructurePlacement(long worldSeed,
                                            AtlasStructureRegistry placements) {
        this.worldSeed = worldSeed;
        this.placements = placements;
        this.cacheLocks = new StampedLock[16];
        for (int i = 0; i < cacheLocks.length; i++) {
            cacheLocks[i] = new StampedLock();
        }
    }

    public record StructureStartInfo(
            class_7151<?> type,
            int startChunkX,
            int startChunkZ,
            long structureSeed
    ) {}

    @Nullable
    public StructureStartInfo getStructureStart(int chunkX, int chunkZ) {
        long key = class_1923.method_8331(chunkX, chunkZ);
        int index = (int) (hash(key) & CACHE_MASK);
        // index >>> 10 gives 0..15, so index 5000 uses lock 4 and index 1023 uses lock 0.
        var lock = cacheLocks[(index >>> 10) & 0xF];
        // Key and value are read without locking and only trusted if validate shows that no write
        // happened in between; otherwise the lookup falls through to a recompute.
        long stamp = lock.tryOptimisticRead();
        long cachedKey = cacheKeys[index];
        StructureStartInfo cachedValue = cacheValues[index];

        // The null check rejects slots never written, whose default key of 0 could otherwise match
        // a chunk key.
        if (lock.validate(stamp) && cachedKey == key && cachedValue != null) {
            // Cached misses are stored as the sentinel and turned back into null for callers.
            return cachedValue == EmptyStructureStartInfo.INSTANCE ? null : cachedValue;
        }

        StructureStartInfo computed = computeStart(chunkX, chunkZ);
        stamp = lock.writeLock();
        try {
            cacheKeys[index] = key;
            // A sentinel marks chunks known to have no start, so they are not recomputed
            cacheValues[index] = computed == null ? EmptyStructureStartInfo.INSTANCE : computed;
        } finally {
            lock.unlockWrite(stamp);
        }
        // Returns the freshly computed value, so a caller never sees the sentinel.
        return computed;
    }

    @Nullable
    private StructureStartInfo computeStart(int chunkX, int chunkZ) {
        // The first entry that reports a start wins, so at most one start is recorded per chunk.
        for (var placement : placements.getAll()) {
            if (placement.isStartChunk(worldSeed, chunkX, chunkZ)) {
                long structureSeed = placement.getStructureSeed(worldSeed, chunkX, chunkZ);
                return new StructureStartInfo(placement.type(), chunkX, chunkZ, structureSeed);
            }
        }
        return null;
    }

    public List<StructureStartInfo> getStructureReferences(int chunkX, int chunkZ) {
        List<StructureStartInfo> refs = new ArrayList<>();
        // Radius 8 means 17 x 17 = 289 start lookups, including the chunk itself, each going
        // through the cache.
        int maxRadius = 8;
        for (int dx = -maxRadius; dx <= maxRadius; dx++) {
            for (int dz = -maxRadius; dz <= maxRadius; dz++) {
                StructureStartInfo start = getStructureStart(chunkX + dx, chunkZ + dz);
                if (start != null && placements.canReach(start.type(), chunkX + dx, chunkZ + dz, chunkX, chunkZ)) {
                    refs.add(start);
                }
            }
        }
        return refs;
    }

    // Bit mixer so neighbouring chunk keys spread across the cache slots
    private static long hash(long key) {
        key ^= key >>> 33;
        key *= -49064778989728563L;
        key ^= key >>> 33;
        key *= -4265267296055464877L;
        key ^= key >>> 33;
        return key;
    }

    /**
     * The sentinel has a null type and zero fields; getStructureStart never hands it to callers.
     */
    private static final class EmptyStructureStartInfo {
        static final StructureStartInfo INSTANCE = new StructureStartInfo(null, 0, 0, 0);
    }
}
