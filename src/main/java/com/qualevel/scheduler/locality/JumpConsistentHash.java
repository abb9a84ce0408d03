package com.qualevel.scheduler.locality;

public final class JumpConsistentHash {

    private JumpConsistentHash() {
        throw new AssertionError("Utility class");
    }

    private static final long MULTIPLIER = 2862933555777941757L;

    /**
     * Jump consistent hash: maps a key to a bucket in [0, numBuckets).
     */
    public static int computeBucket(long key, int numBuckets) {
        if (numBuckets <= 0) {
            throw new IllegalArgumentException("Buckets must be positive");
        }

        long k = key;
        long b = -1;
        long j = 0;

        while (j < numBuckets) {
            b = j;

            k = k * MULTIPLIER + 1;

            double probability = (double) (1L << 31) / (double) ((k >>> 33) + 1);
            j = (long) ((b + 1) * probability);
        }

        return (int) b;
    }

    /**
     * Computes a 64-bit spatial locality key by bit-shifting chunk coordinates.
     * Shifting by 5 groups 32x32 chunks into one region.
     */
    public static long computeRegionKey(int chunkX, int chunkZ) {
        // Arithmetic shift floors, so chunks 0..31 share region 0 and chunks -32..-1 share region
        // -1.
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        
        // Z fills the high half; the mask keeps a negative regionX from sign-extending over it.
        return ((long) regionZ << 32) | (regionX & 0xFFFFFFFFL);
    }
}
