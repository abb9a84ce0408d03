package com.qualevel.generation.concurrent;

import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

import net.minecraft.class_3193;

/**
 * Lock-free chunk holder map backed by an AtomicReferenceArray.
 * Chunk coordinates are wrapped into a fixed 64x64 region, so each slot is
 * addressed in O(1) and all updates are done with compare-and-set.
 */
public final class LockFreeChunkMap {

    private static final int REGION_SIZE = 64; // 64x64 chunks per region (4096 slots)
    private static final int MASK = REGION_SIZE - 1;

    // One slot per chunk position within the wrapped region.
    private final AtomicReferenceArray<class_3193> slots = new AtomicReferenceArray<>(REGION_SIZE * REGION_SIZE);

    private static int index(int chunkX, int chunkZ) {
        // x fills the low 6 bits and z the next 6, so coordinates that differ by a multiple of 64
        // share a slot. For example, (0,0) and (64,0) both map to 0, and -1 wraps to 63 because of
        // the two's-complement mask.
        return (chunkX & MASK) + ((chunkZ & MASK) << 6);
    }

    public class_3193 putIfAbsent(int chunkX, int chunkZ, class_3193 holder) {
        int idx = index(chunkX, chunkZ);
        // The loop repeats only when another thread changed the slot between the read and the CAS.
        // An existing holder is returned and is never overwritten.
        for (;;) {
            class_3193 existing = slots.get(idx);
            if (existing != null) return existing;
            if (slots.compareAndSet(idx, null, holder)) return holder;
        }
    }

    public class_3193 get(int chunkX, int chunkZ) {
        return slots.get(index(chunkX, chunkZ));
    }

    public class_3193 remove(int chunkX, int chunkZ) {
        int idx = index(chunkX, chunkZ);
        for (;;) {
            class_3193 existing = slots.get(idx);
            if (existing == null) return null;
            // The CAS only clears the holder read just before it, so a holder swapped in
            // concurrently is re-read rather than lost.
            if (slots.compareAndSet(idx, existing, null)) return existing;
        }
    }

    /**
     * Replace a holder in the slot using CAS.
     *
     * @return true if the swap succeeded (old matched current)
     */
    public boolean replace(int chunkX, int chunkZ, class_3193 oldHolder, class_3193 newHolder) {
        int idx = index(chunkX, chunkZ);
        // This makes a single attempt with no retry, and the comparison is by reference.
        return slots.compareAndSet(idx, oldHolder, newHolder);
    }

    /**
     * Consume every non-null entry together with its slot index.
     */
    public void forEach(BiConsumer<Integer, class_3193> action) {
        for (int i = 0; i < slots.length(); i++) {
            class_3193 h = slots.get(i);
            if (h != null) {
                // The index is the slot, not a coordinate: x = i & 63, z = i >> 6. Each slot is
                // read on its own, so the pass is not an atomic snapshot.
                action.accept(i, h);
            }
        }
    }

    /**
     * Clears all slots.
     */
    public void clear() {
        for (int i = 0; i < slots.length(); i++) {
            slots.set(i, null);
        }
    }
}
