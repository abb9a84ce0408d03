package com.qualevel.generation.concurrent;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

import net.minecraft.class_1923;
import net.minecraft.class_3193;

/**
 * Lock-free chunk holder map backed by an AtomicReferenceArray.
 * Chunk coordinates are wrapped into a fixed 64x64 region, so each slot is
 * addressed in O(1) and all updates are done with compare-and-set. Chunks that
 * wrap onto the same slot share it, told apart by their holder's position.
 */
public final class LockFreeChunkMap {

    private static final int REGION_SIZE = 64; // 64x64 chunks per region (4096 slots)
    private static final int MASK = REGION_SIZE - 1;

    // One slot per chunk position within the wrapped region. A slot holds every holder that wraps
    // onto it, and each change swaps in a new array.
    private final AtomicReferenceArray<class_3193[]> slots = new AtomicReferenceArray<>(REGION_SIZE * REGION_SIZE);

    private static int index(int chunkX, int chunkZ) {
        // x fills the low 6 bits and z the next 6, so coordinates that differ by a multiple of 64
        // share a slot. For example, (0,0) and (64,0) both map to 0, and -1 wraps to 63 because of
        // the two's-complement mask.
        return (chunkX & MASK) + ((chunkZ & MASK) << 6);
    }

    // Position in the slot's array of the holder for this chunk, or -1.
    private static int find(class_3193[] slot, int chunkX, int chunkZ) {
        for (int i = 0; slot != null && i < slot.length; i++) {
            class_1923 pos = slot[i].method_60473();
            if (pos.field_9181 == chunkX && pos.field_9180 == chunkZ) return i;
        }
        return -1;
    }

    public class_3193 putIfAbsent(int chunkX, int chunkZ, class_3193 holder) {
        int idx = index(chunkX, chunkZ);
        // The loop repeats only when another thread changed the slot between the read and the CAS.
        // An existing holder is returned and is never overwritten.
        for (;;) {
            class_3193[] slot = slots.get(idx);
            int at = find(slot, chunkX, chunkZ);
            if (at >= 0) return slot[at];
            class_3193[] grown = slot == null ? new class_3193[1] : Arrays.copyOf(slot, slot.length + 1);
            grown[grown.length - 1] = holder;
            if (slots.compareAndSet(idx, slot, grown)) return holder;
        }
    }

    public class_3193 get(int chunkX, int chunkZ) {
        class_3193[] slot = slots.get(index(chunkX, chunkZ));
        int at = find(slot, chunkX, chunkZ);
        return at < 0 ? null : slot[at];
    }

    public class_3193 remove(int chunkX, int chunkZ) {
        int idx = index(chunkX, chunkZ);
        for (;;) {
            class_3193[] slot = slots.get(idx);
            int at = find(slot, chunkX, chunkZ);
            if (at < 0) return null;
            class_3193[] shrunk = null;
            if (slot.length > 1) {
                shrunk = Arrays.copyOf(slot, slot.length - 1);
                if (at < shrunk.length) shrunk[at] = slot[slot.length - 1];
            }
            // The CAS only replaces the slot read just before it, so a holder swapped in
            // concurrently is re-read rather than lost.
            if (slots.compareAndSet(idx, slot, shrunk)) return slot[at];
        }
    }

    /**
     * Replace a holder in the slot using CAS.
     *
     * @return true if the swap succeeded (old matched current)
     */
    public boolean replace(int chunkX, int chunkZ, class_3193 oldHolder, class_3193 newHolder) {
        int idx = index(chunkX, chunkZ);
        // The comparison is by reference. The loop repeats only while the holder still matches and
        // another chunk sharing the slot changed it between the read and the CAS.
        for (;;) {
            class_3193[] slot = slots.get(idx);
            int at = find(slot, chunkX, chunkZ);
            if (at < 0 || slot[at] != oldHolder) return false;
            class_3193[] swapped = slot.clone();
            swapped[at] = newHolder;
            if (slots.compareAndSet(idx, slot, swapped)) return true;
        }
    }

    /**
     * Consume every non-null entry together with its slot index.
     */
    public void forEach(BiConsumer<Integer, class_3193> action) {
        for (int i = 0; i < slots.length(); i++) {
            class_3193[] slot = slots.get(i);
            for (int j = 0; slot != null && j < slot.length; j++) {
                // The index is the slot, not a coordinate: x = i & 63, z = i >> 6. Each slot is
                // read on its own, so the pass is not an atomic snapshot.
                action.accept(i, slot[j]);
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
