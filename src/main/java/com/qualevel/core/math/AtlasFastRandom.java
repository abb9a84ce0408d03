package com.qualevel.core.math;

import java.util.random.RandomGenerator;
import java.util.random.RandomGeneratorFactory;

import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_6574;

/**
 * Random source backed by Java's modern RandomGenerator API.
 *
 * <p>The default {@code java.util.Random} uses {@code AtomicLong} with a CAS loop.
 * {@code RandomGeneratorFactory} provides alternatives like {@code L64X128MixRandom},
 * which this class uses instead of the Linear Congruential Generator behind
 * {@code java.util.Random}.</p>
 *
 * <p>Forked generators are seeded from the parent's next long value.</p>
 */
public class AtlasFastRandom implements class_5819 {

    /**
     * The generator is looked up by algorithm name once, when the class loads.
     * RandomGeneratorFactory.of throws if the runtime does not provide L64X128MixRandom.
     */
    private static final RandomGeneratorFactory<RandomGenerator.SplittableGenerator> FACTORY =
            RandomGeneratorFactory.of("L64X128MixRandom");

    /**
     * Not final, because method_43052 replaces it on reseed. Nothing here synchronises access, so
     * one instance is meant for one thread at a time.
     */
    private RandomGenerator.SplittableGenerator generator;

    public AtlasFastRandom(long seed) {
        this.generator = FACTORY.create(seed);
    }

    @Override
    public class_5819 method_38420() {
        // The child is seeded from the parent's next long, so forking advances the parent by one
        // draw. A parent with the same seed always yields the same forks.
        return new AtlasFastRandom(generator.nextLong());
    }

    @Override
    public class_6574 method_38421() {
        return new AtlasPositionalRandomFactory(generator.nextLong());
    }

    @Override
    public void method_43052(long seed) {
        // Reseeding builds a fresh generator, so the sequence restarts exactly as a new instance
        // with this seed would.
        this.generator = FACTORY.create(seed);
    }

    @Override
    public int method_43054() { return generator.nextInt(); }

    /**
     * Per the RandomGenerator contract, this throws IllegalArgumentException when bound is zero or
     * negative.
     */
    @Override
    public int method_43048(int bound) { return generator.nextInt(bound); }

    @Override
    public long method_43055() { return generator.nextLong(); }

    @Override
    public boolean method_43056() { return generator.nextBoolean(); }

    @Override
    public float method_43057() { return generator.nextFloat(); }

    @Override
    public double method_43058() { return generator.nextDouble(); }

    @Override
    public double method_43059() { return generator.nextGaussian(); }

    /**
     * Positional random factory that creates a new AtlasFastRandom seeded by
     * position hash, preserving Atlas's fast generator type through the
     * positional random chain.
     */
    private static class AtlasPositionalRandomFactory implements class_6574 {
        private final long seed;

        public AtlasPositionalRandomFactory(long seed) {
            this.seed = seed;
        }

        @Override
        public class_5819 method_38418(int x, int y, int z) {
            // Combine seed with a hash of the position
            long positionHash = class_3532.method_15371(x, y, z);
            // The same position and factory seed always produce the same generator.
            return new AtlasFastRandom(positionHash ^ seed);
        }

        @Override
        public class_5819 method_38995(String hash) {
            int h = hash.hashCode();
            // The int hash is sign-extended before the XOR, so a negative hash flips the upper 32
            // bits of the seed as well.
            return new AtlasFastRandom(h ^ seed);
        }

        @Override
        public class_5819 method_60628(long seed) {
            // The parameter shadows the field, so the factory's own seed plays no part here.
            return new AtlasFastRandom(seed);
        }

        @Override
        public void method_39039(StringBuilder stringBuilder) {
            stringBuilder.append("seed: ").append(seed);
        }
    }
}
