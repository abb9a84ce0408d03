/*
 * Puts holders for chunks (0,0) and (64,0) into one LockFreeChunkMap, which the class comment says
 * share a slot, and checks that gets and a remove keep the two apart.
 */
package com.qualevel.generation.concurrent;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.class_1923;
import net.minecraft.class_3193;

import org.junit.jupiter.api.Test;

/** Chunks 64 apart, which wrap onto the same slot. */
class LockFreeChunkMapTest {

    @Test
    void chunksSharingASlotKeepTheirOwnHolders() {
        LockFreeChunkMap map = new LockFreeChunkMap();
        class_3193 near = new class_3193(new class_1923(0, 0));
        class_3193 far = new class_3193(new class_1923(64, 0));
        // putIfAbsent returns the given holder when its key was free.
        assertSame(near, map.putIfAbsent(0, 0, near));
        assertSame(far, map.putIfAbsent(64, 0, far));
        assertSame(near, map.get(0, 0));
        assertSame(far, map.get(64, 0));

        // Removing the far chunk must leave the near one reachable in the shared slot.
        assertSame(far, map.remove(64, 0));
        assertNull(map.get(64, 0));
        assertSame(near, map.get(0, 0));
    }
}
