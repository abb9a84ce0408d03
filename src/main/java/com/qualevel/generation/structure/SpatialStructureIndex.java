/*
 * Records one placement per zone for each structure type ordinal from 0 to 127, using a concurrent
 * sorted map per type keyed by packed zone coordinates, where a zone is a spacing x spacing square
 * of chunks. canPlace checks the zone and its eight neighbours without locking, and tryPlace
 * claims a zone atomically with putIfAbsent; tryPlace does not look at neighbours, and canPlace's
 * answer can change before a later tryPlace. The counters record same-zone rejections, successful
 * claims and lost claims for diagnostics. The same spacing must be used for a type across calls,
 * or zone keys will not line up.
 */
package com.qualevel.generation.structure;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpatialStructureIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/StructureIndex");
    /**
     * For an out-of-range ordinal, canPlace and remove return false, clearType does nothing,
     * placementCount returns 0 and tryPlace throws.
     */
    private static final int MAX_STRUCTURE_TYPES = 128;

    private final ConcurrentSkipListMap<Long, StructurePlacement>[] grids;
    private final AtomicLong lockFreeRejections = new AtomicLong(0);
    private final AtomicLong casInsertions = new AtomicLong(0);
    private final AtomicLong casCollisions = new AtomicLong(0);

    @SuppressWarnings("unchecked")
    public SpatialStructureIndex() {
        this.grids = new ConcurrentSkipListMap[MAX_STRUCTURE_TYPES];
        for (int i = 0; i < MAX_STRUCTURE_TYPES; i++) {
            grids[i] = new ConcurrentSkipListMap<>();
        }
    }

    /**
     * spacing must not be zero, because Math.floorDiv throws ArithmeticException on division by
     * zero.
     */
    public boolean canPlace(int structureTypeOrdinal, int chunkX, int chunkZ, int spacing) {
        if (structureTypeOrdinal < 0 || structureTypeOrdinal >= MAX_STRUCTURE_TYPES) {
            return false;
        }

        long zoneKey = computeZoneKey(chunkX, chunkZ, spacing);
        ConcurrentSkipListMap<Long, StructurePlacement> grid = grids[structureTypeOrdinal];

        // Only a rejection in the same zone is counted; a neighbour rejection is not.
        if (grid.containsKey(zoneKey)) {
            lockFreeRejections.incrementAndGet();
            return false;
        }

        return !hasNearbyPlacement(structureTypeOrdinal, zoneKey, spacing);
    }

    public boolean tryPlace(int structureTypeOrdinal, int chunkX, int chunkZ, int spacing,
                           StructurePlacement placement) {
        if (structureTypeOrdinal < 0 || structureTypeOrdinal >= MAX_STRUCTURE_TYPES) {
            throw new IllegalArgumentException("Structure type ordinal out of range: " + structureTypeOrdinal);
        }

        long zoneKey = computeZoneKey(chunkX, chunkZ, spacing);
        ConcurrentSkipListMap<Long, StructurePlacement> grid = grids[structureTypeOrdinal];

        // putIfAbsent is atomic, so when threads race for one zone exactly one of them sees null
        // and wins.
        StructurePlacement existing = grid.putIfAbsent(zoneKey, placement);
        if (existing == null) {
            casInsertions.incrementAndGet();
            return true;
        }

        casCollisions.incrementAndGet();
        LOGGER.debug("CAS collision for structure type {} at zone {}",
                structureTypeOrdinal, Long.toHexString(zoneKey));
        return false;
    }

    public boolean remove(int structureTypeOrdinal, int chunkX, int chunkZ, int spacing) {
        if (structureTypeOrdinal < 0 || structureTypeOrdinal >= MAX_STRUCTURE_TYPES) {
            return false;
        }

        long zoneKey = computeZoneKey(chunkX, chunkZ, spacing);
        ConcurrentSkipListMap<Long, StructurePlacement> grid = grids[structureTypeOrdinal];
        // Removal is by zone, so any chunk in the same zone removes that zone's placement.
        return grid.remove(zoneKey) != null;
    }

    public void clearType(int structureTypeOrdinal) {
        if (structureTypeOrdinal >= 0 && structureTypeOrdinal < MAX_STRUCTURE_TYPES) {
            grids[structureTypeOrdinal].clear();
        }
    }

    public void clearAll() {
        for (int i = 0; i < MAX_STRUCTURE_TYPES; i++) {
            grids[i].clear();
        }
    }

    static long computeZoneKey(int chunkX, int chunkZ, int spacing) {
        // floorDiv rounds toward negative infinity: with spacing 32, chunk 31 is zone 0, chunk 32
        // is zone 1 and chunk -1 is zone -1 rather than 0.
        int zoneX = Math.floorDiv(chunkX, spacing);
        int zoneZ = Math.floorDiv(chunkZ, spacing);
        // zoneZ is masked so its sign extension does not overwrite zoneX; zoneX 1 and zoneZ -1
        // pack to 0x00000001FFFFFFFF.
        return ((long) zoneX << 32) | (zoneZ & 0xFFFFFFFFL);
    }

    private boolean hasNearbyPlacement(int typeOrdinal, long centerZoneKey, int spacing) {
        // Reverses the packing: the signed shift restores zoneX, and the int cast keeps the low 32
        // bits as zoneZ.
        int centerZoneX = (int) (centerZoneKey >> 32);
        int centerZoneZ = (int) centerZoneKey;

        ConcurrentSkipListMap<Long, StructurePlacement> grid = grids[typeOrdinal];

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                // Packs neighbours exactly as computeZoneKey does, so these keys match stored
                // ones.
                long neighborKey = ((long) (centerZoneX + dx) << 32) | ((centerZoneZ + dz) & 0xFFFFFFFFL);
                if (grid.containsKey(neighborKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    public long lockFreeRejections() {
        return lockFreeRejections.get();
    }

    public long casInsertions() {
        return casInsertions.get();
    }

    public long casCollisions() {
        return casCollisions.get();
    }

    public int placementCount(int structureTypeOrdinal) {
        if (structureTypeOrdinal < 0 || structureTypeOrdinal >= MAX_STRUCTURE_TYPES) {
            return 0;
        }
        return grids[structureTypeOrdinal].size();
    }

    /**
     * Each size call on a ConcurrentSkipListMap traverses the map, so this costs time in
     * proportion to all placements and is not an atomic snapshot while writers are active.
     */
    public int totalPlacements() {
        int total = 0;
        for (int i = 0; i < MAX_STRUCTURE_TYPES; i++) {
            total += grids[i].size();
        }
        return total;
    }

    public record StructurePlacement(
            int chunkX,
            int chunkZ,
            long placementTimeNanos,
            int structureTypeOrdinal
    ) {
        public static StructurePlacement of(int chunkX, int chunkZ, int typeOrdinal) {
            // The nanoTime stamp is only meaningful when compared with other stamps from the same
            // JVM.
            return new StructurePlacement(chunkX, chunkZ, System.nanoTime(), typeOrdinal);
        }
    }
}
