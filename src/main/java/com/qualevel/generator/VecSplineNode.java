package com.qualevel.generator;

import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.VectorSpecies;

/**
 * Vectorized DensityFunction wrapper for spline interpolation.
 *
 * <p>Each input value is looked up in a spline of control points and a
 * cubic Hermite segment interpolates between them. The input function is
 * evaluated as a vector; the spline itself is then evaluated for each
 * lane of that vector.</p>
 */
public final class VecSplineNode implements VecDensityFunction {

    private static final VectorSpecies<Float> SPECIES = FloatVector.SPECIES_PREFERRED;

    private final VecDensityFunction input;
    private final float[] knots;
    private final float[] values;
    private final float[] derivatives;

    /**
     * Create a vectorized spline.
     *
     * @param input    The vectorized input density function
     * @param knots    Spline control point locations
     * @param values   Spline control point values
     * @param derivatives Spline control point derivatives
     */
    public VecSplineNode(VecDensityFunction input, float[] knots, float[] values, float[] derivatives) {
        // All three arrays are indexed by the same segment, so their lengths must match. Two knots
        // form the smallest usable segment.
        if (knots.length != values.length || knots.length != derivatives.length) {
            throw new IllegalArgumentException("Spline arrays must be equal length");
        }
        if (knots.length < 2) {
            throw new IllegalArgumentException("Spline requires at least 2 knots");
        }
        this.input = input;
        // The copies stop later changes to the caller's arrays from altering this spline. Knots
        // are expected in ascending order, since findSegment's binary search relies on it.
        this.knots = knots.clone();
        this.values = values.clone();
        this.derivatives = derivatives.clone();
    }

    @Override
    public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
        // Evaluate input vectorized, then the spline per-lane
        FloatVector inputVec = input.evalVec(coords, offset);
        float[] inputArray = new float[SPECIES.length()];
        float[] resultArray = new float[SPECIES.length()];
        inputVec.intoArray(inputArray, 0);

        for (int i = 0; i < SPECIES.length(); i++) {
            resultArray[i] = evalSplineScalar(inputArray[i]);
        }

        return FloatVector.fromArray(SPECIES, resultArray, 0);
    }

    @Override
    public float evalScalar(float x, float y, float z) {
        float t = input.evalScalar(x, y, z);
        return evalSplineScalar(t);
    }

    /**
     * This is never FULL: the spline step always runs per lane, so PARTIAL is the best possible
     * result.
     */
    @Override
    public Vectorizability vectorizability() {
        // Splines can be vectorized per-lane if input is vectorized
        return input.vectorizability() == Vectorizability.SCALAR_ONLY
            ? Vectorizability.SCALAR_ONLY : Vectorizability.PARTIAL;
    }

    /** Cubic Hermite spline evaluation, clamped to the end values beyond the endpoints. */
    private float evalSplineScalar(float t) {
        // A NaN input fails both clamp tests, findSegment then returns 0, and the result is NaN.
        if (t <= knots[0]) {
            return values[0];
        }
        if (t >= knots[knots.length - 1]) {
            return values[values.length - 1];
        }

        int seg = findSegment(t);
        float knotSpan = knots[seg + 1] - knots[seg];
        // Repeated knots give a zero span; returning the left value avoids a division by zero.
        if (knotSpan <= 0f) {
            return values[seg];
        }

        float localT = (t - knots[seg]) / knotSpan;
        float p0 = values[seg];
        float p1 = values[seg + 1];
        // Derivatives are per unit of t, and multiplying by the span converts them to per unit of
        // localT. For example, a span of 2 and a derivative of 0.5 give a tangent of 1.
        float m0 = derivatives[seg] * knotSpan;
        float m1 = derivatives[seg + 1] * knotSpan;

        // Cubic Hermite basis functions
        float t2 = localT * localT;
        float t3 = t2 * localT;
        float h00 = 2f * t3 - 3f * t2 + 1f;
        float h10 = t3 - 2f * t2 + localT;
        float h01 = -2f * t3 + 3f * t2;
        float h11 = t3 - t2;

        // At localT = 0 only h00 is 1, giving p0; at localT = 1 only h01 is 1, giving p1. At 0.5
        // the weights are 0.5, 0.125, 0.5 and -0.125.
        return h00 * p0 + h10 * m0 + h01 * p1 + h11 * m1;
    }

    /**
     * Returns the largest index in [0, knots.length - 2] whose knot is <= t. For example, knots
     * {0, 1, 3} with t = 2 give 1.
     */
    private int findSegment(float t) {
        int lo = 0;
        int hi = knots.length - 2;
        while (lo < hi) {
            // Rounding mid up guarantees progress when lo equals mid, and >>> keeps the sum from
            // turning negative.
            int mid = (lo + hi + 1) >>> 1;
            if (knots[mid] <= t) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }
}
