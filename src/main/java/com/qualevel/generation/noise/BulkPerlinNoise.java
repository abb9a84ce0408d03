/*
 * Produces seeded 3D gradient noise for arrays of coordinates, writing one value per index into a
 * caller-supplied output array. A shuffled permutation table built once from the seed hashes each
 * lattice corner. sampleBulk evaluates one octave per point, and sampleOctavesFused sums several
 * octaves per point in a single pass. Both use the same fade, lerp, grad and fastFloor helpers and
 * add their evaluation count to an atomic counter that totalSamples reads.
 */
package com.qualevel.generation.noise;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bulk Perlin noise sampling for terrain density fields.
 * 
 * This class generates 3D noise samples in bulk using array-based operations,
 * avoiding per-sample object allocations.
 */
public final class BulkPerlinNoise {

    private static final int PERMUTATION_SIZE = 512;
    private static final int PERMUTATION_MASK = 255;

    /**
     * Every lookup masks its index with 255, so negative lattice coordinates still land inside the
     * table.
     */
    private final int[] permutation;

    // Statistics
    private final AtomicLong totalSamples = new AtomicLong(0);

    public BulkPerlinNoise(long seed) {
        this.permutation = buildPermutation(seed);
    }

    /**
     * All four arrays must hold at least count entries, and only the first count outputs are
     * written. Each point's eight cube-corner gradients are blended by trilinear interpolation
     * weighted with fade.
     */
    public void sampleBulk(double[] output, double[] xCoords, double[] yCoords, double[] zCoords, int count) {
        final int[] perm = this.permutation;

        for (int i = 0; i < count; i++) {
            double x = xCoords[i];
            double y = yCoords[i];
            double z = zCoords[i];

            int xi = fastFloor(x);
            int yi = fastFloor(y);
            int zi = fastFloor(z);

            double xf = x - xi;
            double yf = y - yi;
            double zf = z - zi;

            double u = fade(xf);
            double v = fade(yf);
            double w = fade(zf);

            // Chains table lookups to hash the cube corners: a and b cover the xi and xi+1
            // columns, aa, ab, ba and bb add zi, and the +1 lookups below step to zi+1.
            int a = perm[xi & PERMUTATION_MASK] + yi;
            int aa = perm[a & PERMUTATION_MASK] + zi;
            int ab = perm[(a + 1) & PERMUTATION_MASK] + zi;
            int b = perm[(xi + 1) & PERMUTATION_MASK] + yi;
            int ba = perm[b & PERMUTATION_MASK] + zi;
            int bb = perm[(b + 1) & PERMUTATION_MASK] + zi;

            output[i] = lerp(w,
                lerp(v,
                    lerp(u, grad(perm[aa & PERMUTATION_MASK], xf, yf, zf),
                           grad(perm[ba & PERMUTATION_MASK], xf - 1, yf, zf)),
                    lerp(u, grad(perm[ab & PERMUTATION_MASK], xf, yf - 1, zf),
                           grad(perm[bb & PERMUTATION_MASK], xf - 1, yf - 1, zf))),
                lerp(v,
                    lerp(u, grad(perm[(aa + 1) & PERMUTATION_MASK], xf, yf, zf - 1),
                           grad(perm[(ba + 1) & PERMUTATION_MASK], xf - 1, yf, zf - 1)),
                    lerp(u, grad(perm[(ab + 1) & PERMUTATION_MASK], xf, yf - 1, zf - 1),
                           grad(perm[(bb + 1) & PERMUTATION_MASK], xf - 1, yf - 1, zf - 1))));
        }
        
        totalSamples.addAndGet(count);
    }

    /**
     * Octaves must be at least 1, since frequencies[0] is written unconditionally. With octaves 3,
     * lacunarity 2 and persistence 0.5, frequencies are 1, 2, 4 and amplitudes are 1, 0.5, 0.25.
     * The sum is not divided by the amplitude total of 1.75.
     */
    public void sampleOctavesFused(double[] output, double[] xCoords, double[] yCoords, double[] zCoords, 
                                   int count, int octaves, double lacunarity, double persistence) {
        final int[] perm = this.permutation;

        double[] frequencies = new double[octaves];
        double[] amplitudes = new double[octaves];
        frequencies[0] = 1.0;
        amplitudes[0] = 1.0;
        for (int o = 1; o < octaves; o++) {
            frequencies[o] = frequencies[o - 1] * lacunarity;
            amplitudes[o] = amplitudes[o - 1] * persistence;
        }

        for (int i = 0; i < count; i++) {
            double px = xCoords[i];
            double py = yCoords[i];
            double pz = zCoords[i];
            double total = 0;

            for (int o = 0; o < octaves; o++) {
                double fx = px * frequencies[o];
                double fy = py * frequencies[o];
                double fz = pz * frequencies[o];

                int xi = fastFloor(fx);
                int yi = fastFloor(fy);
                int zi = fastFloor(fz);

                double xf = fx - xi;
                double yf = fy - yi;
                double zf = fz - zi;

                double u = fade(xf);
                double v = fade(yf);
                double w = fade(zf);

                int a = perm[xi & PERMUTATION_MASK] + yi;
                int aa = perm[a & PERMUTATION_MASK] + zi;
                int ab = perm[(a + 1) & PERMUTATION_MASK] + zi;
                int b = perm[(xi + 1) & PERMUTATION_MASK] + yi;
                int ba = perm[b & PERMUTATION_MASK] + zi;
                int bb = perm[(b + 1) & PERMUTATION_MASK] + zi;

                double noise = lerp(w,
                    lerp(v,
                        lerp(u, grad(perm[aa & PERMUTATION_MASK], xf, yf, zf),
                               grad(perm[ba & PERMUTATION_MASK], xf - 1, yf, zf)),
                        lerp(u, grad(perm[ab & PERMUTATION_MASK], xf, yf - 1, zf),
                               grad(perm[bb & PERMUTATION_MASK], xf - 1, yf - 1, zf))),
                    lerp(v,
                        lerp(u, grad(perm[(aa + 1) & PERMUTATION_MASK], xf, yf, zf - 1),
                               grad(perm[(ba + 1) & PERMUTATION_MASK], xf - 1, yf, zf - 1)),
                        lerp(u, grad(perm[(ab + 1) & PERMUTATION_MASK], xf, yf - 1, zf - 1),
                               grad(perm[(bb + 1) & PERMUTATION_MASK], xf - 1, yf - 1, zf - 1))));

                total += amplitudes[o] * noise;
            }

            output[i] = total;
        }

        // Counts one sample per octave per point, and the long cast keeps count * octaves from
        // overflowing int.
        totalSamples.addAndGet((long) count * octaves);
    }

    /**
     * Evaluates 6t^5 - 15t^4 + 10t^3, which maps 0 to 0 and 1 to 1 with zero first and second
     * derivatives at both ends, so neighbouring cells join smoothly.
     */
    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /**
     * Picks a gradient from the low four bits of the hash. For hash 5, u is x and v is z; bit 0
     * negates u and bit 1 is clear, giving -x + z.
     */
    private static double grad(int hash, double x, double y, double z) {
        int h = hash & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : (h == 12 || h == 14) ? x : z;
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }

    /**
     * The int cast truncates toward zero, so negative non-integers are corrected down: -1.5 casts
     * to -1, which is above -1.5, giving -2.
     */
    private static int fastFloor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    /**
     * Shuffles 0..255 with a Fisher-Yates pass driven by java.util.Random, so the same seed always
     * yields the same table and the same noise.
     */
    private static int[] buildPermutation(long seed) {
        int[] perm = new int[PERMUTATION_SIZE];
        for (int i = 0; i < 256; i++) {
            perm[i] = i;
        }
        Random rng = new Random(seed);
        for (int i = 255; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            int tmp = perm[i];
            perm[i] = perm[j];
            perm[j] = tmp;
        }
        System.arraycopy(perm, 0, perm, 256, 256);
        return perm;
    }

    public long totalSamples() { return totalSamples.get(); }
}
