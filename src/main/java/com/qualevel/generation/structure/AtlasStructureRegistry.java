/*
 * Lists the structure entries that placement lookups iterate over and decides whether a start
 * chunk's structure reaches a target chunk; as written, getAll returns an empty list and canReach
 * returns true for every input.
 */
package com.qualevel.generation.structure;

import java.util.Collections;
import java.util.List;

import net.minecraft.class_7151;

public class AtlasStructureRegistry {

    public List<Entry> getAll() { return Collections.emptyList(); }

    public boolean canReach(class_7151<?> type, int startX, int startZ,
                            int targetX, int targetZ) {
        return true;
    }

    public interface Entry {
        class_7151<?> type();
        boolean isStartChunk(long worldSeed, int chunkX, int chunkZ);
        long getStructureSeed(long worldSeed, int chunkX, int chunkZ);
    }
}
