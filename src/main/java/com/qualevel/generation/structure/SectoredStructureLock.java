/*
 * Serialises structure work by area: chunks map to 256 sectors, each a 16 x 16 chunk cell taken
 * modulo 16 on both axes, so chunks 256 apart on an axis share a sector. lockForStructure locks
 * every distinct sector a bounding box touches, in ascending order, and returns a handle whose
 * close releases them in reverse; it fits try-with-resources. The locks are reentrant, so one
 * thread may nest overlapping boxes.
 */
package com.qualevel.generation.structure;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.class_3341;

public final class SectoredStructureLock {

    private static final int SECTOR_SHIFT = 4;
    private static final int SECTOR_MASK = 15;
    private static final int SECTOR_COUNT = 256;

    private final ReentrantLock[] sectorLocks;

    public SectoredStructureLock() {
        this.sectorLocks = new ReentrantLock[SECTOR_COUNT];
        for (int i = 0; i < SECTOR_COUNT; i++) {
            this.sectorLocks[i] = new ReentrantLock();
        }
    }

    private int sectorIndex(int chunkX, int chunkZ) {
        // The shift and mask wrap negative coordinates too: chunkX 37 gives 2, and chunkX -1 gives
        // -1 >> 4 = -1, then & 15 = 15.
        int sx = (chunkX >> SECTOR_SHIFT) & SECTOR_MASK;
        int sz = (chunkZ >> SECTOR_SHIFT) & SECTOR_MASK;
        return sx + (sz << 4);
    }

    public SectorLockHandle lockForStructure(class_3341 box) {
        // Block coordinates become chunk coordinates by arithmetic shift, which floors, so block
        // -1 is in chunk -1.
        int minChunkX = box.method_35415() >> 4;
        int maxChunkX = box.method_35418() >> 4;
        int minChunkZ = box.method_35417() >> 4;
        int maxChunkZ = box.method_35420() >> 4;

        // A box cannot touch more than 256 distinct sectors, so the buffer is capped there.
        int maxSectors = (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        int[] sectors = new int[Math.min(maxSectors, SECTOR_COUNT)];
        int count = 0;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                int sector = sectorIndex(cx, cz);
                // Sectors repeat across the box, so only the first occurrence of each is recorded.
                if (!contains(sectors, count, sector)) {
                    sectors[count++] = sector;
                }
            }
        }

        // Trims unused slots so the handle only holds sectors that were actually locked.
        if (count < sectors.length) {
            sectors = Arrays.copyOf(sectors, count);
        }

        // Locks are always taken in ascending order to avoid deadlocks
        if (sectors.length > 1) {
            Arrays.sort(sectors);
        }

        for (int sector : sectors) {
            sectorLocks[sector].lock();
        }

        return new SectorLockHandle(sectors);
    }

    private static boolean contains(int[] array, int length, int value) {
        for (int i = 0; i < length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public final class SectorLockHandle implements AutoCloseable {
        private final int[] sectors;

        SectorLockHandle(int[] sectors) {
            this.sectors = sectors;
        }

        @Override
        public void close() {
            // Releases in the reverse of acquisition order.
            for (int i = sectors.length - 1; i >= 0; i--) {
                sectorLocks[sectors[i]].unlock();
            }
        }
    }
}
