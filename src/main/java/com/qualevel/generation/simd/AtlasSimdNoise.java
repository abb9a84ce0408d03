package com.qualevel.generation.simd;

import com.qualevel.core.IngeniumSafetySystem;

import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.VectorSpecies;

public final class AtlasSimdNoise {

    // Vector failures are routed to IngeniumSafetySystem instead of crashing.
    private static final VectorSpecies<Float> SPECIES = FloatVector.SPECIES_PREFERRED;

    private static final float FADE_MULTIPLIER_6  = 6.0f;
    private static final float FADE_SUBTRACT_15   = 15.0f;
    private static final float FADE_ADD_10        = 10.0f;

    public float[] sampleNoiseBatch(float[] xBatch, float[] yBatch, float[] zBatch) {
        int length = xBatch.length;
        if (length != yBatch.length || length != zBatch.length) {
            throw new IllegalArgumentException("Noise coordinate arrays must be equal length");
        }

        float[] results = new float[length];

        // Calculate how much of the array can be processed in full vectors
        int upperBound = SPECIES.loopBound(length);
        int i = 0;

        try {
            for (; i < upperBound; i += SPECIES.length()) {
                FloatVector vx = FloatVector.fromArray(SPECIES, xBatch, i);
                FloatVector vy = FloatVector.fromArray(SPECIES, yBatch, i);
                FloatVector vz = FloatVector.fromArray(SPECIES, zBatch, i);

                FloatVector vNoise = fadeVector(vx, vy, vz);
                vNoise.intoArray(results, i);
            }

            // Scalar fallback for any remaining elements that don't fill a full vector
            for (; i < length; i++) {
                results[i] = fadeScalar(xBatch[i], yBatch[i], zBatch[i]);
            }

            return results;
        } catch (Throwable t) {
            // Safety fallback: report failure and recompute with the scalar path
            IngeniumSafetySystem.reportFailure("AtlasSimdNoise:sampleBatch", t);
            return fallbackScalarNoise(xBatch, yBatch, zBatch);
        }
    }

    // Applies the fade curve 6x^5 - 15x^4 + 10x^3 to x; y and z are unused
    private FloatVector fadeVector(FloatVector x, FloatVector y, FloatVector z) {
        // Evaluates x³(x(6x − 15) + 10). At x = 0.5 this is 0.125 * (0.5 * (−12) + 10) = 0.5, and
        // the endpoints map 0 to 0 and 1 to 1.
        return x.mul(x).mul(x).mul(x.mul(x.mul(FADE_MULTIPLIER_6).sub(FADE_SUBTRACT_15)).add(FADE_ADD_10));
    }

    // Scalar counterpart of fadeVector
    private float fadeScalar(float x, float y, float z) {
        return x * x * x * (x * (x * FADE_MULTIPLIER_6 - FADE_SUBTRACT_15) + FADE_ADD_10);
    }

    // Scalar implementation used if the vector path fails
    private float[] fallbackScalarNoise(float[] xs, float[] ys, float[] zs) {
        int len = xs.length;
        float[] out = new float[len];
        for (int k = 0; k < len; k++) {
            out[k] = fadeScalar(xs[k], ys[k], zs[k]);
        }
        return out;
    }
}
