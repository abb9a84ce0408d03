package com.qualevel.generation.light;

import com.qualevel.config.AtlasConfig;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.class_1923;

/**
 * Per-chunk read/write locks for light calculations.
 *
 * <p>
 * Neighborhood locks are always taken in sorted chunk-key order, so two threads
 * locking overlapping neighborhoods cannot form a lock-order inversion.
 * Read locks are acquired with a configurable timeout.
 * </p>
 */
public final class LightLockManager {

    private LightLockManager() {
    }

    // Lazily created lock per chunk key.
    private static final ConcurrentHashMap<Long, ReentrantReadWriteLock> CHUNK_LOCKS = new ConcurrentHashMap<>();

    private static ReentrantReadWriteLock getLock(long chunkPos) {
        // computeIfAbsent hands every thread the same lock instance for a key. Entries are never
        // removed here.
        return CHUNK_LOCKS.computeIfAbsent(chunkPos, k -> new ReentrantReadWriteLock());
    }

    /**
     * Attempts to acquire a read lock on a 3x3 chunk neighborhood,
     * avoiding lock-order inversions by sorting chunk keys prior to locking.
     *
     * @param center the center chunk position
     * @return true if all nine offsets in the neighborhood were successfully
     *         locked, false otherwise.
     */
    public static boolean acquire3x3ReadLocks(class_1923 center) {
        long timeoutMs = AtlasConfig.get().lightLockTimeoutMs;
        // Every caller locks the same nine keys in ascending order, so overlapping neighbourhoods
        // cannot deadlock each other.
        long[] positions = get3x3Sorted(center);
        int acquired = 0;

        try {
            for (long pos : positions) {
                // On a timeout, only the first `acquired` locks are released, because those are
                // the ones actually held.
                if (!getLock(pos).readLock().tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                    releaseLocks(positions, acquired, false);
                    return false;
                }
                acquired++;
            }
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the partial locks are released.
            Thread.currentThread().interrupt();
            releaseLocks(positions, acquired, false);
            return false;
        }
    }

    /**
     * Releases a previously acquired neighborhood read lock.
     * 
     * @param center the center chunk position
     */
    public static void release3x3ReadLocks(class_1923 center) {
        long[] positions = get3x3Sorted(center);
        // This unlocks all nine. It must follow a successful acquire3x3ReadLocks, otherwise
        // ReentrantReadWriteLock throws IllegalMonitorStateException.
        releaseLocks(positions, positions.length, false);
    }

    /**
     * Locks the specific chunk for writing.
     */
    public static void acquireWriteLock(class_1923 pos) {
        // This blocks with no timeout while any thread holds a read lock on this chunk.
        getLock(pos.method_8324()).writeLock().lock();
    }

    /**
     * Unlocks the specific chunk's write lock.
     */
    public static void releaseWriteLock(class_1923 pos) {
        getLock(pos.method_8324()).writeLock().unlock();
    }

    private static long[] get3x3Sorted(class_1923 center) {
        long[] pos = new long[9];
        int i = 0;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // The key is built from the offset coordinates, so the nine keys are distinct.
                pos[i++] = class_1923.method_8331(center.field_9181 + x, center.field_9180 + z);
            }
        }
        // Strictly sort the keys to ensure deterministic locking order
        Arrays.sort(pos);
        return pos;
    }

    private static void releaseLocks(long[] positions, int count, boolean isWrite) {
        for (int i = 0; i < count; i++) {
            if (isWrite)
                getLock(positions[i]).writeLock().unlock();
            else
                getLock(positions[i]).readLock().unlock();
        }
    }
}
