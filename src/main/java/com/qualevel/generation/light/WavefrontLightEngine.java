package com.qualevel.generation.light;

import java.util.Arrays;

import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;

/**
 * Light propagation by level-ordered wavefronts.
 *
 * Since light levels are bounded by 15, propagation is done as a series of
 * per-level buckets processed from level 15 down to 1, using plain long arrays
 * instead of collection queues.
 *
 * The wavefronts store block positions packed inside a 64-bit long:
 * x in the upper 32 bits, y in 12 bits and z in the low 20 bits.
 */
public final class WavefrontLightEngine {

    // One bucket per light level, indexed by level
    private final long[][] wavefronts = new long[16][];
    /**
     * Slot 0 never fills, because addToWavefront rejects level 0.
     */
    private final int[] wavefrontSizes = new int[16];

    // Initial capacity per bucket; buckets grow when full
    private static final int INITIAL_WAVEFRONT_CAPACITY = 4096;

    // Highest level already queued per block of the current chunk
    private byte[] queuedLevels = new byte[0];
    /**
     * The bottom build height is the y origin of queuedLevels.
     */
    private int queuedMinY;

    public WavefrontLightEngine() {
        for (int i = 0; i < 16; i++) {
            wavefronts[i] = new long[INITIAL_WAVEFRONT_CAPACITY];
        }
    }

    /**
     * The buckets and queuedLevels are instance state reused across calls, so one instance must
     * not run two propagations at once.
     */
    public void propagate(class_1944 layer, class_2791 chunk) {
        int minBuildHeight = chunk.method_31607();
        int maxBuildHeight = chunk.method_31600() - 1;

        Arrays.fill(wavefrontSizes, 0);

        queuedMinY = minBuildHeight;
        // Each y layer has 256 cells. For example, y -64..319 gives 384 layers and 98304 cells.
        int cells = 256 * Math.max(0, maxBuildHeight - minBuildHeight + 1);
        if (queuedLevels.length < cells) {
            queuedLevels = new byte[cells];
        } else {
            // Only the prefix used by this chunk is zeroed. Bytes beyond it are never indexed.
            Arrays.fill(queuedLevels, 0, cells, (byte) 0);
        }

        class_2338.class_2339 pos = new class_2338.class_2339();

        // 1. Scan block coordinates to seed the sky/block light wavefronts
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = maxBuildHeight; y >= minBuildHeight; y--) {
                    pos.method_10103(x, y, z);
                    class_2680 state = chunk.method_8320(pos);

                    if (layer == class_1944.field_9282) {
                        // Seed from the block's light emission
                        int emission = state.method_26213();
                        if (emission > 0) {
                            addToWavefront(emission, packPos(x, y, z));
                        }
                    } else if (layer == class_1944.field_9284) {
                        // Every block for which method_26216 returns false is seeded at full level
                        // 15.
                        if (!state.method_26216(chunk, pos)) {
                            addToWavefront(15, packPos(x, y, z));
                        }
                    }
                }
            }
        }

        // 2. Propagate light outwards, highest level first
        for (int level = 15; level >= 1; level--) {
            // The size is read once. This is enough because a neighbour always lands in a strictly
            // lower bucket, never in this one.
            int size = wavefrontSizes[level];
            long[] front = wavefronts[level];

            for (int i = 0; i < size; i++) {
                long packed = front[i];
                int x = unpackX(packed);
                int y = unpackY(packed);
                int z = unpackZ(packed);

                // Axial neighbors
                propagateToNeighbor(x + 1, y, z, level, chunk, minBuildHeight, maxBuildHeight, pos);
                propagateToNeighbor(x - 1, y, z, level, chunk, minBuildHeight, maxBuildHeight, pos);
                propagateToNeighbor(x, y + 1, z, level, chunk, minBuildHeight, maxBuildHeight, pos);
                propagateToNeighbor(x, y - 1, z, level, chunk, minBuildHeight, maxBuildHeight, pos);
                propagateToNeighbor(x, y, z + 1, level, chunk, minBuildHeight, maxBuildHeight, pos);
                propagateToNeighbor(x, y, z - 1, level, chunk, minBuildHeight, maxBuildHeight, pos);
            }

            // Reset this bucket once it has been spread
            wavefrontSizes[level] = 0;
        }
    }

    private void propagateToNeighbor(int nx, int ny, int nz, int sourceLevel, class_2791 chunk, int minY, int maxY,
            class_2338.class_2339 mutablePos) {
        // Neighbours outside this chunk's 16x16 columns or its build height are dropped, so light
        // never crosses the chunk edge.
        if (nx < 0 || nx > 15 || nz < 0 || nz > 15 || ny < minY || ny > maxY)
            return;

        mutablePos.method_10103(nx, ny, nz);
        class_2680 state = chunk.method_8320(mutablePos);

        // Compute attenuation (min filter cost of 1)
        int opacity = state.method_26193(chunk, mutablePos);
        // The cost is at least 1, so levels strictly fall and the loop from 15 down to 1 ends.
        int newLevel = sourceLevel - Math.max(1, opacity);

        if (newLevel <= 0)
            return;

        addToWavefront(newLevel, packPos(nx, ny, nz));
    }

    private void addToWavefront(int level, long packedPos) {
        if (level <= 0 || level > 15)
            return;

        // Skip positions already queued at this level or higher
        int cell = ((unpackY(packedPos) - queuedMinY) * 16 + unpackZ(packedPos)) * 16 + unpackX(packedPos);
        // A position is queued again only at a higher level. It can therefore sit in more than one
        // bucket, but never twice at the same level.
        if (level <= queuedLevels[cell])
            return;
        queuedLevels[cell] = (byte) level;

        int idx = wavefrontSizes[level]++;
        long[] front = wavefronts[level];

        // Double the bucket when its capacity is exceeded
        if (idx == front.length) {
            // A full bucket doubles in size, for example from 4096 to 8192.
            long[] newFront = new long[front.length * 2];
            System.arraycopy(front, 0, newFront, 0, front.length);
            wavefronts[level] = newFront;
            front = newFront;
        }
        front[idx] = packedPos;
    }

    private static long packPos(int x, int y, int z) {
        // y keeps 12 bits (-2048..2047) and z keeps 20 bits. For example, y = -1 is stored as
        // 0xFFF. x and z are only 0..15 here.
        return (((long) x) << 32) | (((long) (y & 0xFFF)) << 20) | (z & 0xFFFFF);
    }

    private static int unpackX(long packed) {
        return (int) (packed >>> 32);
    }

    private static int unpackY(long packed) {
        // Sign-extend the 12-bit field so negative Y values round-trip
        return ((int) ((packed >>> 20) & 0xFFFL)) << 20 >> 20;
    }

    private static int unpackZ(long packed) {
        // There is no sign extension here. That is fine because z is never negative here.
        return (int) (packed & 0xFFFFFL);
    }
}
