/*
 * Inserts nine identical boxes into an octree whose root spans two blocks per axis, then queries
 * its far corner block.
 */
package com.qualevel.generation.math;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_3341;

import org.junit.jupiter.api.Test;

/** Overlapping pieces in a node two blocks wide per axis. */
class BoxOctreeTest {

    @Test
    void ninePiecesInATwoBlockNodeSplitOnce() {
        BoxOctree tree = new BoxOctree(new class_3341(0, 0, 0, 1, 1, 1));
        for (int i = 0; i < 9; i++) {
            tree.insert(new class_3341(0, 0, 0, 1, 1, 1));
        }
        // The one-block query at 1,1,1 lies inside every inserted box, so it must still be found
        // after the node splits.
        assertTrue(tree.intersects(new class_3341(1, 1, 1, 1, 1, 1)));
    }
}
