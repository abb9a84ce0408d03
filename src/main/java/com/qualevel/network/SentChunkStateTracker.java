package com.qualevel.network;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.class_1923;

/**
 * Sent Chunk State Tracker.
 * Stores a snapshot of sent block states and calculates diff-delta updates
 * eliminating full-section reloading when only few blocks change.
 */
public final class SentChunkStateTracker {
    private final Long2ObjectMap<int[]> sentStates;
    private static final int SECTION_VOLUME = 16 * 16 * 16;

    public SentChunkStateTracker() {
        this.sentStates = new Long2ObjectOpenHashMap<>();
    }

    /**
     * Records a full section's state palette snapshot (e.g. after full delivery or sync).
     */
    public void recordSectionState(class_1923 pos, int sectionY, int[] states) {
        if (states.length != SECTION_VOLUME) {
            throw new IllegalArgumentException("Invalid section state size: " + states.length);
        }
        long key = asKey(pos, sectionY);
        // Stores a copy, so later writes to the caller's array do not alter the snapshot.
        sentStates.put(key, Arrays.copyOf(states, SECTION_VOLUME));
    }

    /**
     * Compares new section states with the recorded snapshot and extracts a sparse update array.
     *
     * @param newStates The new state section palette
     * @return A packed delta-array of changed blocks (index & ID format), or null if no snapshot exists.
     */
    public int[] computeDelta(class_1923 pos, int sectionY, int[] newStates) {
        long key = asKey(pos, sectionY);
        // computeDelta never updates the snapshot. Call recordSectionState after sending so the
        // next delta compares against what was last delivered.
        int[] oldStates = sentStates.get(key);
        if (oldStates == null) {
            return null; // Full section send is required since we have no snapshot
        }
        if (newStates.length != SECTION_VOLUME) {
            throw new IllegalArgumentException("Invalid section state size: " + newStates.length);
        }

        int diffCount = 0;
        int[] diffs = new int[SECTION_VOLUME];
        for (int i = 0; i < SECTION_VOLUME; i++) {
            if (oldStates[i] != newStates[i]) {
                // Pack the block index and state delta
                // Index fits inside the high 12 bits, state ID fits in the lower 20 bits
                int stateId = newStates[i] & 0xFFFFF;
                // For example, index 5 changing to state 7 packs to 0x00500007. Indexes 2048 and
                // up set the sign bit, so entries can be negative. State IDs are cut to their low
                // 20 bits.
                diffs[diffCount++] = (i << 20) | stateId;
            }
        }

        // Returns an empty array when nothing changed. Null comes only from a missing snapshot.
        return Arrays.copyOf(diffs, diffCount);
    }

    /**
     * Discards any tracked state snapshots when a chunk is unloaded or refreshed.
     */
    public void untrackChunk(class_1923 pos) {
        // Iterate standard section range
        for (int y = -10; y < 30; y++) {
            // Only sections -10 through 29 are removed. Snapshots at other heights remain.
            sentStates.remove(asKey(pos, y));
        }
    }

    private static long asKey(class_1923 pos, int sectionY) {
        // Chunk X and Z (22 bits each) plus section Y (8 bits) packed into one key
        long packed = pos.method_8324();
        // Takes bits 0-21 and 32-53 of the method_8324 value.
        long chunkX = packed & 0x3FFFFFL;
        long chunkZ = (packed >>> 32) & 0x3FFFFFL;
        // Layout: X in bits 0-21, Z in bits 22-43, Y in bits 44-51. Y keeps 8 bits, so section -1
        // and section 255 share a key.
        return chunkX | (chunkZ << 22) | ((long) (sectionY & 0xFF) << 44);
    }
}
