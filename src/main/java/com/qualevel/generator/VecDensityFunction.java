/*
 * Builds trees of density functions where each node gives a value either for one vector of points
 * or for one point. evalVec reads the block of SPECIES.length() lanes that starts at offset in
 * each coordinate array. Composite nodes evaluate their children at the same coords and offset and
 * combine the results lane by lane, while evalScalar does the same work for one point.
 * vectorizability() reports a level for each node, and nodes that combine children take the worst
 * child level through combineVectorizability. VecEndIslands and ScalarFallback build their vectors
 * by running the scalar path once per lane.
 */
package com.qualevel.generator;

import java.util.function.ToDoubleFunction;

import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.VectorMask;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorSpecies;

/**
 * Vectorized density function interface for SIMD noise evaluation.
 *
 * <p>Unlike a scalar density function which operates on a single (x,y,z) point,
 * vectorized density functions operate on {@link VectorizedCoordinates} and evaluate one
 * full vector of points at once. This enables processing multiple noise samples in a
 * single CPU instruction via the Vector API.</p>
 *
 * <h2>Fallback Strategy</h2>
 * <p>Some density functions cannot be vectorized. These fall back to scalar
 * evaluation with SIMD spread/gather:</p>
 * <ol>
 *   <li>Read each lane's coordinates</li>
 *   <li>Evaluate scalar function for each point</li>
 *   <li>Load result into SIMD vector</li>
 * </ol>
 *
 * @see DensityFunctionCompiler
 */
public sealed interface VecDensityFunction permits VecDensityFunction.VecConstant, VecDensityFunction.VecAdd, VecDensityFunction.VecMul, VecDensityFunction.VecMin, VecDensityFunction.VecMax, VecDensityFunction.VecClamp, VecDensityFunction.VecRangeChoice, VecDensityFunction.VecNegate, VecDensityFunction.VecAbs, VecDensityFunction.VecSquare, VecDensityFunction.VecCube, VecDensityFunction.VecHalfNeg, VecDensityFunction.VecQuarterNeg, VecDensityFunction.VecSqueeze, VecDensityFunction.VecShiftedNoise, VecDensityFunction.VecEndIslands, VecDensityFunction.VecBlendedNoise, VecDensityFunction.ScalarFallback, VecPerlinNoise, VecSplineNode {

    /** Preferred vector species for the current platform. */
    VectorSpecies<Float> SPECIES = FloatVector.SPECIES_PREFERRED;

    /**
     * Evaluates this density function for a SIMD vector of points.
     *
     * @param coords the coordinates to evaluate at
     * @param offset starting index into the coordinate arrays
     * @return vector of density values, one per lane
     */
    FloatVector evalVec(VectorizedCoordinates coords, int offset);

    /**
     * Evaluates this function for a single point.
     */
    float evalScalar(float x, float y, float z);

    /**
     * Returns how far this function can be evaluated in vector form.
     */
    Vectorizability vectorizability();

    /**
     * A function that produces a constant value for all points.
     */
    record VecConstant(float value) implements VecDensityFunction {
        /**
         * Ignores coords and offset, so every lane gets the same value and the coordinate arrays
         * are never read, whatever offset is passed.
         */
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            return FloatVector.broadcast(SPECIES, value);
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            return value;
        }

        @Override
        public Vectorizability vectorizability() {
            // FULL because no scalar work is needed, so a constant child never lowers a parent's
            // level in combineVectorizability.
            return Vectorizability.FULL;
        }
    }

    /**
     * Addition: left(point) + right(point)
     */
    record VecAdd(VecDensityFunction left, VecDensityFunction right) implements VecDensityFunction {
        /**
         * Both children are evaluated at the same coords and offset, so lane i of each result
         * refers to the same point and the lane-wise add pairs them correctly.
         */
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            return left.evalVec(coords, offset).add(right.evalVec(coords, offset));
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            return left.evalScalar(x, y, z) + right.evalScalar(x, y, z);
        }

        /**
         * The level is the worse of the two children: a FULL child with a PARTIAL child gives
         * PARTIAL.
         */
        @Override
        public Vectorizability vectorizability() {
            return combineVectorizability(left.vectorizability(), right.vectorizability());
        }
    }

    /**
     * Minimum: min(left(point), right(point))
     */
    record VecMin(VecDensityFunction left, VecDensityFunction right) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            // Lane-wise min follows Math.min, so each lane matches what evalScalar returns for
            // that point.
            return left.evalVec(coords, offset).min(right.evalVec(coords, offset));
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            return Math.min(left.evalScalar(x, y, z), right.evalScalar(x, y, z));
        }

        @Override
        public Vectorizability vectorizability() {
            return combineVectorizability(left.vectorizability(), right.vectorizability());
        }
    }

    /**
     * Maximum: max(left(point), right(point))
     */
    record VecMax(VecDensityFunction left, VecDensityFunction right) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            return left.evalVec(coords, offset).max(right.evalVec(coords, offset));
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            return Math.max(left.evalScalar(x, y, z), right.evalScalar(x, y, z));
        }

        @Override
        public Vectorizability vectorizability() {
            return combineVectorizability(left.vectorizability(), right.vectorizability());
        }
    }

    /**
     * Multiplication: left(point) * right(point)
     */
    record VecMul(VecDensityFunction left, VecDensityFunction right) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            return left.evalVec(coords, offset).mul(right.evalVec(coords, offset));
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            return left.evalScalar(x, y, z) * right.evalScalar(x, y, z);
        }

        @Override
        public Vectorizability vectorizability() {
            return combineVectorizability(left.vectorizability(), right.vectorizability());
        }
    }

    /**
     * Value clamping: clamp(input, min, max)
     */
    record VecClamp(VecDensityFunction input, float min, float max) implements VecDensityFunction {
        /**
         * The min and max vectors are broadcast again on every call, not cached like the constants
         * in VecHalfNeg.
         */
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            final FloatVector minVec = FloatVector.broadcast(SPECIES, min);
            final FloatVector maxVec = FloatVector.broadcast(SPECIES, max);
            // Caps at max first, then raises to min: with min -1 and max 1, lanes 3, -5 and 0.2
            // become 1, -1 and 0.2.
            return input.evalVec(coords, offset).min(maxVec).max(minVec);
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            // Same clamp for one point: with bounds -1 and 1, an input of 3 gives 1.
            return Math.min(max, Math.max(min, input.evalScalar(x, y, z)));
        }

        @Override
        public Vectorizability vectorizability() {
            return input.vectorizability();
        }
    }

    /**
     * Range choice (binary branch): if min <= input <= max then whenInRange else whenOutRange
     */
    record VecRangeChoice(VecDensityFunction input, float minValue, float maxValue, VecDensityFunction whenInRange, VecDensityFunction whenOutOfRange) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            // Both bounds are inclusive: with minValue 0 and maxValue 1, inputs -0.5, 0, 1 and 2
            // select out, in, in and out. A NaN input fails both compares and goes to the
            // out-of-range branch.
            final FloatVector inputVec = input.evalVec(coords, offset);

            // Create mask for in-range values
            final VectorMask<Float> inRange = inputVec.compare(VectorOperators.GE, minValue)
                    .and(inputVec.compare(VectorOperators.LE, maxValue));

            // Evaluate both branches
            final FloatVector inRangeResult = whenInRange.evalVec(coords, offset);
            // Both branches are computed for every lane, even when the mask is all true or all
            // false, so this costs both subtrees, while the scalar path evaluates only the chosen
            // one.
            final FloatVector outRangeResult = whenOutOfRange.evalVec(coords, offset);

            // Blend based on mask
            return outRangeResult.blend(inRangeResult, inRange);
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            final float v = input.evalScalar(x, y, z);
            // The same inclusive test as the vector mask, so both paths pick the same branch for a
            // point, and NaN goes to the else branch.
            if (v >= minValue && v <= maxValue) {
                return whenInRange.evalScalar(x, y, z);
            } else {
                return whenOutOfRange.evalScalar(x, y, z);
            }
        }

        @Override
        public Vectorizability vectorizability() {
            // Takes the worst of all three children, which includes whichever branch ends up
            // unused at a given point.
            return combineVectorizability(
                    input.vectorizability(),
                    combineVectorizability(whenInRange.vectorizability(), whenOutOfRange.vectorizability())
            );
        }
    }

    /**
     * Negation: -input(point)
     */
    record VecNegate(VecDensityFunction input) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            return input.evalVec(coords, offset).neg();
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            return -input.evalScalar(x, y, z);
        }

        @Override
        public Vectorizability vectorizability() {
            return input.vectorizability();
        }
    }

    /**
     * Absolute value: abs(input(point))
     */
    record VecAbs(VecDensityFunction input) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            return input.evalVec(coords, offset).abs();
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            return Math.abs(input.evalScalar(x, y, z));
        }

        @Override
        public Vectorizability vectorizability() {
            return input.vectorizability();
        }
    }

    /**
     * Square: input(point)^2
     */
    record VecSquare(VecDensityFunction input) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            final FloatVector v = input.evalVec(coords, offset);
            // The child is evaluated once and its vector reused, so squaring costs one child
            // evaluation rather than two.
            return v.mul(v);
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            final float v = input.evalScalar(x, y, z);
            return v * v;
        }

        @Override
        public Vectorizability vectorizability() {
            return input.vectorizability();
        }
    }

    /**
     * Cube: input(point)^3
     */
    record VecCube(VecDensityFunction input) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            final FloatVector v = input.evalVec(coords, offset);
            // Three-way product keeps the sign: an input of -2 gives -8 and 2 gives 8.
            return v.mul(v).mul(v);
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            final float v = input.evalScalar(x, y, z);
            return v * v * v;
        }

        @Override
        public Vectorizability vectorizability() {
            return input.vectorizability();
        }
    }

    /**
     * Half negative: input < 0 ? input * 0.5 : input
     */
    record VecHalfNeg(VecDensityFunction input) implements VecDensityFunction {
        /**
         * Built once for the class from SPECIES and shared by every instance and call.
         */
        private static final FloatVector HALF = FloatVector.broadcast(SPECIES, 0.5f);
        private static final FloatVector NEG_HALF = FloatVector.broadcast(SPECIES, -0.5f);

        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            final FloatVector v = input.evalVec(coords, offset);
            // Only lanes strictly below zero are halved: -4 becomes -2, 3 stays 3, and 0 or -0.0
            // is kept as is because it is not less than zero.
            final VectorMask<Float> negative = v.compare(VectorOperators.LT, 0.0f);
            final FloatVector halved = v.mul(HALF);
            // blend takes the halved lane where the mask is set and keeps the original lane
            // elsewhere.
            return v.blend(halved, negative);
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            final float v = input.evalScalar(x, y, z);
            // Same rule for one point: -4 gives -2 and 3 gives 3.
            return v < 0 ? v * 0.5f : v;
        }

        @Override
        public Vectorizability vectorizability() {
            return input.vectorizability();
        }
    }

    /**
     * Quarter negative: input < 0 ? input * 0.25 : input
     */
    record VecQuarterNeg(VecDensityFunction input) implements VecDensityFunction {
        /**
         * Built once from SPECIES and shared by every instance, like HALF.
         */
        private static final FloatVector QUARTER = FloatVector.broadcast(SPECIES, 0.25f);

        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            final FloatVector v = input.evalVec(coords, offset);
            // Lanes below zero are scaled by a quarter: -8 becomes -2, while 5 and 0 stay
            // unchanged.
            final VectorMask<Float> negative = v.compare(VectorOperators.LT, 0.0f);
            final FloatVector quartered = v.mul(QUARTER);
            return v.blend(quartered, negative);
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            final float v = input.evalScalar(x, y, z);
            return v < 0 ? v * 0.25f : v;
        }

        @Override
        public Vectorizability vectorizability() {
            return input.vectorizability();
        }
    }

    /**
     * Squeeze: clamp to [-1, 1] then apply polynomial.
     */
    record VecSqueeze(VecDensityFunction input) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            final FloatVector v = input.evalVec(coords, offset);
            // Clamping first keeps the polynomial's input inside [-1, 1], so large inputs fall
            // back to zero rather than growing.
            final FloatVector clamped = v.min(FloatVector.broadcast(SPECIES, 1.0f))
                    .max(FloatVector.broadcast(SPECIES, -1.0f));

            // Squeeze formula: clamped * (1 - abs(clamped))
            final FloatVector abs = clamped.abs();
            final FloatVector one = FloatVector.broadcast(SPECIES, 1.0f);
            // Computes clamped * (1 - |clamped|) as -|clamped| + 1 times clamped: 0.5 gives 0.25,
            // -0.5 gives -0.25, and 3 clamps to 1 and gives 0. Results stay within [-0.25, 0.25],
            // peaking at inputs of ±0.5.
            return clamped.mul(abs.neg().add(one));
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            final float v = input.evalScalar(x, y, z);
            final float c = Math.min(1.0f, Math.max(-1.0f, v));
            // Scalar form of the same polynomial, so both paths give the same values, for example
            // 0.25 for an input of 0.5.
            return c * (1.0f - Math.abs(c));
        }

        @Override
        public Vectorizability vectorizability() {
            return input.vectorizability();
        }
    }

    /**
     * Shifted noise: noise(x + shiftX, y + shiftY, z + shiftZ).
     */
    record VecShiftedNoise(VecDensityFunction shiftX, VecDensityFunction shiftY, VecDensityFunction shiftZ,
                           double xzScale, double yScale, VecPerlinNoise noise) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            // Evaluate shift functions, added unscaled as in evalScalar
            final FloatVector sx = shiftX.evalVec(coords, offset);
            // Each shift function is evaluated at the original, unshifted points, as in
            // evalScalar.
            final FloatVector sy = shiftY.evalVec(coords, offset);
            final FloatVector sz = shiftZ.evalVec(coords, offset);

            // The noise reads its points from coordinate arrays, so the shifted points of these
            // lanes are written to arrays of their own.
            final float[] px = new float[SPECIES.length()];
            // New arrays are allocated on every call, one per axis, each holding exactly one
            // vector.
            final float[] py = new float[SPECIES.length()];
            final float[] pz = new float[SPECIES.length()];
            // Loads one block of the caller's coordinates from offset, adds each lane's shift and
            // stores it at index 0: an x of 10 with a shift of 2.5 becomes a noise point of 12.5.
            // fromArray throws IndexOutOfBoundsException if offset + SPECIES.length() exceeds the
            // array length.
            FloatVector.fromArray(SPECIES, coords.xCoords(), offset).add(sx).intoArray(px, 0);
            FloatVector.fromArray(SPECIES, coords.yCoords(), offset).add(sy).intoArray(py, 0);
            FloatVector.fromArray(SPECIES, coords.zCoords(), offset).add(sz).intoArray(pz, 0);
            // The shifted points start at index 0 of the new arrays, so the noise is read at
            // offset 0, and the caller's coordinate arrays are left unchanged.
            return noise.evalVec(new VectorizedCoordinates(px, py, pz), 0);
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            // All three shifts are evaluated at the unshifted point before any of them is applied,
            // matching the vector path lane for lane.
            return noise.evalScalar(
                    x + shiftX.evalScalar(x, y, z),
                    y + shiftY.evalScalar(x, y, z),
                    z + shiftZ.evalScalar(x, y, z)
            );
        }

        @Override
        public Vectorizability vectorizability() {
            // Fixed at PARTIAL without consulting the shift functions or the noise.
            return Vectorizability.PARTIAL;
        }
    }

    /**
     * End islands, evaluated lane by lane through the scalar path.
     */
    record VecEndIslands(long seed) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            // Gathers lane by lane: lane i reads index offset + i from each axis array and runs
            // evalScalar on it. An index past an array's end throws
            // ArrayIndexOutOfBoundsException.
            float[] results = new float[SPECIES.length()];
            for (int i = 0; i < SPECIES.length(); i++) {
                final float x = coords.xCoords()[offset + i];
                final float y = coords.yCoords()[offset + i];
                final float z = coords.zCoords()[offset + i];
                results[i] = evalScalar(x, y, z);
            }
            // The scalar results fill exactly one vector, which is loaded from index 0.
            return FloatVector.fromArray(SPECIES, results, 0);
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            // Height value calculation is not implemented; always 0
            return 0.0f;
        }

        @Override
        public Vectorizability vectorizability() {
            // Reported as PARTIAL because each lane goes through evalScalar.
            return Vectorizability.PARTIAL;
        }
    }

    /**
     * Blended noise: interpolates between the min and max limit noises by the main noise.
     */
    record VecBlendedNoise(VecPerlinNoise minLimitNoise, VecPerlinNoise maxLimitNoise, VecPerlinNoise mainNoise,
                           double xzScale, double yScale, double xzMainScale, double yMainScale,
                           int cellWidth, int cellHeight) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            // All three noises are read at the same coords and offset, so each lane combines the
            // three values for one point.
            final FloatVector min = minLimitNoise.evalVec(coords, offset);
            final FloatVector max = maxLimitNoise.evalVec(coords, offset);
            // The result interpolates linearly from min to max by main: with min -2, max 4 and
            // main 0.25 it gives -2 + 6 * 0.25 = -0.5. A main of 0 gives min, a main of 1 gives
            // max, and values outside [0, 1] extrapolate.
            final FloatVector main = mainNoise.evalVec(coords, offset);

            // Blended noise formula: min + (max - min) * main
            return min.add(max.sub(min).mul(main));
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            final float min = minLimitNoise.evalScalar(x, y, z);
            final float max = maxLimitNoise.evalScalar(x, y, z);
            final float main = mainNoise.evalScalar(x, y, z);
            // Same interpolation in float arithmetic for one point.
            return min + (max - min) * main;
        }

        @Override
        public Vectorizability vectorizability() {
            // Fixed at FULL without asking the three noises for their own levels.
            return Vectorizability.FULL;
        }
    }

    /**
     * Scalar fallback wrapper.
     * Evaluates each lane's point separately and gathers the results into a vector.
     */
    record ScalarFallback(ToDoubleFunction<float[]> scalarFunc) implements VecDensityFunction {
        @Override
        public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
            // One result slot per lane, loaded into a vector after the loop.
            final float[] results = new float[SPECIES.length()];
            final float[] xArr = coords.xCoords(), yArr = coords.yCoords(), zArr = coords.zCoords();

            for (int i = 0; i < SPECIES.length(); i++) {
                final int idx = offset + i;
                // Each lane gets a new three-element {x, y, z} array, so nothing the function
                // writes into it reaches another lane. The double result is narrowed to float, so
                // values beyond float range become infinity.
                results[i] = (float) scalarFunc.applyAsDouble(new float[]{xArr[idx], yArr[idx], zArr[idx]});
            }

            return FloatVector.fromArray(SPECIES, results, 0);
        }

        @Override
        public float evalScalar(float x, float y, float z) {
            // Same call shape as the vector path: one new {x, y, z} array, with the double result
            // narrowed to float.
            return (float) scalarFunc.applyAsDouble(new float[]{x, y, z});
        }

        @Override
        public Vectorizability vectorizability() {
            // combineVectorizability lets SCALAR_ONLY override every other level, so any parent
            // that combines its children's levels also reports SCALAR_ONLY.
            return Vectorizability.SCALAR_ONLY;
        }
    }

    /**
     * Combines vectorizability levels (takes the worst).
     */
    private static Vectorizability combineVectorizability(Vectorizability a, Vectorizability b) {
        // Checked first so it outranks PARTIAL: PARTIAL combined with SCALAR_ONLY gives
        // SCALAR_ONLY.
        if (a == Vectorizability.SCALAR_ONLY || b == Vectorizability.SCALAR_ONLY) {
            return Vectorizability.SCALAR_ONLY;
        }
        // Reached only when neither level is SCALAR_ONLY: FULL combined with PARTIAL gives
        // PARTIAL.
        if (a == Vectorizability.PARTIAL || b == Vectorizability.PARTIAL) {
            return Vectorizability.PARTIAL;
        }
        // Reached only when neither level is SCALAR_ONLY or PARTIAL, as with FULL combined with
        // FULL.
        return Vectorizability.FULL;
    }
}
