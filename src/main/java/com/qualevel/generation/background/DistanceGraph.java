package com.qualevel.generation.background;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;

/**
 * Maintains a map of chunk proximity distances for the background generation system.
 *
 * <p>Only chunks with a distance level of 33 or below are tracked; higher
 * levels are removed from the map.</p>
 */
public final class DistanceGraph {

    private final ConcurrentHashMap<Long, Integer> chunkDistances = new ConcurrentHashMap<>();

    public DistanceGraph() {
    }

    /**
     * Update the distance level for a chunk.
     *
     * @param pos   chunk position
     * @param level distance level (0 = loaded, 33 = boundary)
     */
    public void updateDistance(class_1923 pos, int level) {
        // Levels above 33 are removed rather than stored, so getDistance reports 34 for all of
        // them.
        if (level > 33) {
            chunkDistances.remove(pos.method_8324());
        } else {
            chunkDistances.put(pos.method_8324(), level);
        }
    }

    /**
     * @return the distance level for a chunk, or 34 if outside tracking range
     */
    public int getDistance(class_1923 pos) {
        // 34 is one above the highest level that can be stored.
        return chunkDistances.getOrDefault(pos.method_8324(), 34);
    }

    /**
     * @return all tracked chunk keys (long-encoded)
     */
    public Set<Long> getTrackedChunks() {
        // This is a live view of the concurrent map, so it reflects later updates. Removing from
        // it untracks the chunk.
        return chunkDistances.keySet();
    }

}
