/*
 * Checks two evaluation paths of compiled density functions. One is the fallback that wraps a
 * plain class_6910 lambda. The other is VecShiftedNoise, whose vector result is compared lane by
 * lane with its own scalar result. The second test fills exactly one batch of the species length
 * with coordinates.
 */
package com.qualevel.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jdk.incubator.vector.FloatVector;

import net.minecraft.class_6910;

import org.junit.jupiter.api.Test;

/** What ChunkNoiseSamplerMixin calls, compiling a density function and evaluating it. */
class DensityFunctionCompilerTest {

    @Test
    void fallbackSamplesTheVanillaFunctionAtTheBlockPosition() {
        // Builds x * 100 + y * 10 + z, so block 1,2,3 gives 123 and each coordinate can be read
        // from the result.
        class_6910 function = pos -> pos.comp_371() * 100 + pos.comp_372() * 10 + pos.comp_373();
        DensityFunctionCompiler compiler = new DensityFunctionCompiler(null);

        VecDensityFunction compiled = compiler.compile(function);
        // Coordinates are truncated toward zero, as the comment in fallback says.
        assertEquals(123f, compiled.evalScalar(1.9f, 2.5f, 3.1f));
        // -1.5 truncates to -1, giving -100; flooring would give -2 and so -200.
        assertEquals(-100f, compiled.evalScalar(-1.5f, 0f, 0f));
    }

    @Test
    void shiftedNoiseVectorMatchesTheScalarPath() {
        // A fixed table computed from i * 37 + 11 makes the noise the same on every run.
        byte[] permutation = new byte[256];
        for (int i = 0; i < 256; i++) {
            permutation[i] = (byte) (i * 37 + 11);
        }
        VecPerlinNoise noise = new VecPerlinNoise(permutation, 0, 0, 0, 1, 1);
        VecDensityFunction shifted = new VecDensityFunction.VecShiftedNoise(
                new VecDensityFunction.VecConstant(0.37f), new VecDensityFunction.VecConstant(0.21f),
                new VecDensityFunction.VecConstant(-0.43f), 1, 1, noise);

        int lanes = VecDensityFunction.SPECIES.length();
        VectorizedCoordinates coords = new VectorizedCoordinates(lanes);
        for (int i = 0; i < lanes; i++) {
            // Each lane gets a distinct position; for example, lane 2 is (1.5, 0.8, 1.3).
            coords.setPosition(i, i * 0.7f + 0.1f, i * 0.3f + 0.2f, i * 0.5f + 0.3f);
        }
        FloatVector vec = shifted.evalVec(coords, 0);
        for (int i = 0; i < lanes; i++) {
            // The 1e-4 tolerance allows for float rounding differences between the vector and
            // scalar arithmetic.
            assertEquals(shifted.evalScalar(coords.xCoords()[i], coords.yCoords()[i], coords.zCoords()[i]),
                    vec.lane(i), 1e-4f);
        }
    }
}
