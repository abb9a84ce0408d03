package com.qualevel.generator;

import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.IntVector;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorSpecies;

/**
 * SIMD-vectorized PerlinNoise DensityFunction using Java Vector API.
 *
 * <p>Processes as many coordinates at once as the preferred float species
 * has lanes.</p>
 *
 * <p>Key operations are vectorized:
 * <ul>
 *   <li>Coordinate scaling and offset (SIMD multiply and add)</li>
 *   <li>Floor operation (SIMD round toward -inf)</li>
 *   <li>Fade curve: 6*t^5 - 15*t^4 + 10*t^3 (SIMD polynomial)</li>
 *   <li>Linear interpolation (SIMD multiply and add)</li>
 * </ul>
 * Permutation lookups and gradient selection are done per lane.
 * </p>
 */
public final class VecPerlinNoise implements VecDensityFunction {

    /**
     * Float and int species of the preferred shape both use 32-bit lanes, so they have the same
     * lane count. gatherPerm relies on this when it rebuilds an IntVector from per-lane results.
     */
    private static final VectorSpecies<Float> F_SPECIES = FloatVector.SPECIES_PREFERRED;
    private static final VectorSpecies<Integer> I_SPECIES = IntVector.SPECIES_PREFERRED;

    // Precomputed constants as vectors
    private static final FloatVector SIX = FloatVector.broadcast(F_SPECIES, 6.0f);
    private static final FloatVector NEG_15 = FloatVector.broadcast(F_SPECIES, -15.0f);
    private static final FloatVector TEN = FloatVector.broadcast(F_SPECIES, 10.0f);
    private static final FloatVector ONE = FloatVector.broadcast(F_SPECIES, 1.0f);

    /** Permutation table (256 entries, repeated to 512). */
    private final int[] permutation;

    private final double xOffset;
    private final double yOffset;
    private final double zOffset;
    private final double scale;
    private final double amplitude;

    /**
     * Create a vectorized PerlinNoise from a permutation table and scale parameters.
     *
     * @param permutationBytes The 256-byte permutation table
     * @param xOffset          X coordinate offset
     * @param yOffset          Y coordinate offset
     * @param zOffset          Z coordinate offset
     * @param scale            Uniform coordinate scale
     * @param amplitude        Output amplitude scaling
     */
    public VecPerlinNoise(byte[] permutationBytes, double xOffset, double yOffset,
                          double zOffset, double scale, double amplitude) {
        // Convert byte permutation to int and duplicate for wrapping
        this.permutation = new int[512];
        // permutationBytes needs at least 256 entries; a shorter array throws
        // ArrayIndexOutOfBoundsException. The & 0xFF turns signed bytes into 0..255, so (byte) -1
        // becomes 255.
        for (int i = 0; i < 256; i++) {
            permutation[i] = permutationBytes[i] & 0xFF;
            permutation[i + 256] = permutationBytes[i] & 0xFF;
        }
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.zOffset = zOffset;
        this.scale = scale;
        this.amplitude = amplitude;
    }

    @Override
    public FloatVector evalVec(VectorizedCoordinates coords, int offset) {
        // Load coordinates
        FloatVector vx = FloatVector.fromArray(F_SPECIES, coords.xCoords(), offset);
        // Each coordinate array needs at least offset + F_SPECIES.length() elements, or fromArray
        // throws IndexOutOfBoundsException.
        FloatVector vy = FloatVector.fromArray(F_SPECIES, coords.yCoords(), offset);
        FloatVector vz = FloatVector.fromArray(F_SPECIES, coords.zCoords(), offset);

        // Scale and offset
        FloatVector scaleVec = FloatVector.broadcast(F_SPECIES, (float) scale);
        FloatVector ampVec = FloatVector.broadcast(F_SPECIES, (float) amplitude);

        // Scale and offsets are narrowed to float here, while evalScalar applies them in double,
        // so the two paths can differ in the last bits for the same point.
        vx = vx.mul(scaleVec).add(FloatVector.broadcast(F_SPECIES, (float) xOffset));
        vy = vy.mul(scaleVec).add(FloatVector.broadcast(F_SPECIES, (float) yOffset));
        vz = vz.mul(scaleVec).add(FloatVector.broadcast(F_SPECIES, (float) zOffset));

        // Floor coordinates
        FloatVector vFloorX = floorSIMD(vx);
        FloatVector vFloorY = floorSIMD(vy);
        FloatVector vFloorZ = floorSIMD(vz);

        // Integer coordinates (mod 256)
        IntVector X = (IntVector) vFloorX.convert(VectorOperators.F2I, 0).lanewise(VectorOperators.AND, 255);
        // Masking the two's-complement result keeps negative cells in 0..255. For example, floor
        // -1 becomes 255, so the lattice repeats every 256 units.
        IntVector Y = (IntVector) vFloorY.convert(VectorOperators.F2I, 0).lanewise(VectorOperators.AND, 255);
        IntVector Z = (IntVector) vFloorZ.convert(VectorOperators.F2I, 0).lanewise(VectorOperators.AND, 255);

        // Fractional parts
        FloatVector xRel = vx.sub(vFloorX);
        // The fractions lie in [0, 1) and are offsets from the lower corner. The far corners use
        // the same values minus ONE.
        FloatVector yRel = vy.sub(vFloorY);
        FloatVector zRel = vz.sub(vFloorZ);

        // Fade curves (SIMD)
        FloatVector u = fadeCurve(xRel);
        FloatVector v = fadeCurve(yRel);
        FloatVector w = fadeCurve(zRel);

        // Hash coordinates using permutation table
        IntVector A = gatherPerm(X).add(Y);
        // A and B add a table entry (0..255) to a cell index (0..255), so they range over 0..510.
        // They are masked back to 0..255 before each further lookup.
        IntVector AA = gatherPerm(A.lanewise(VectorOperators.AND, 255)).add(Z);
        IntVector AB = gatherPerm(A.add(IntVector.broadcast(I_SPECIES, 1)).lanewise(VectorOperators.AND, 255)).add(Z);
        IntVector B = gatherPerm(X.add(IntVector.broadcast(I_SPECIES, 1)).lanewise(VectorOperators.AND, 255)).add(Y);
        IntVector BA = gatherPerm(B.lanewise(VectorOperators.AND, 255)).add(Z);
        IntVector BB = gatherPerm(B.add(IntVector.broadcast(I_SPECIES, 1)).lanewise(VectorOperators.AND, 255)).add(Z);

        // Gradient computation and interpolation
        FloatVector res = lerpVec(w,
            lerpVec(v,
                lerpVec(u,
                    gradVec(gatherPerm(AA.lanewise(VectorOperators.AND, 255)), xRel, yRel, zRel),
                    gradVec(gatherPerm(BA.lanewise(VectorOperators.AND, 255)), xRel.sub(ONE), yRel, zRel)),
                lerpVec(u,
                    gradVec(gatherPerm(AB.lanewise(VectorOperators.AND, 255)), xRel, yRel.sub(ONE), zRel),
                    gradVec(gatherPerm(BB.lanewise(VectorOperators.AND, 255)), xRel.sub(ONE), yRel.sub(ONE), zRel))),
            lerpVec(v,
                lerpVec(u,
                    gradVec(gatherPerm(AA.add(IntVector.broadcast(I_SPECIES, 1)).lanewise(VectorOperators.AND, 255)), xRel, yRel, zRel.sub(ONE)),
                    gradVec(gatherPerm(BA.add(IntVector.broadcast(I_SPECIES, 1)).lanewise(VectorOperators.AND, 255)), xRel.sub(ONE), yRel, zRel.sub(ONE))),
                lerpVec(u,
                    gradVec(gatherPerm(AB.add(IntVector.broadcast(I_SPECIES, 1)).lanewise(VectorOperators.AND, 255)), xRel, yRel.sub(ONE), zRel.sub(ONE)),
                    gradVec(gatherPerm(BB.add(IntVector.broadcast(I_SPECIES, 1)).lanewise(VectorOperators.AND, 255)), xRel.sub(ONE), yRel.sub(ONE), zRel.sub(ONE)))));

        // res blends the eight corner gradients along x (u) innermost, then y (v), then z (w), in
        // the same order as scalarPerlin. Amplitude is applied only after that.
        return res.mul(ampVec);
    }

    @Override
    public float evalScalar(float x, float y, float z) {
        double px = x * scale + xOffset;
        double py = y * scale + yOffset;
        double pz = z * scale + zOffset;

        // Standard scalar Perlin noise evaluation with the same permutation
        return (float) (scalarPerlin(px, py, pz) * amplitude);
    }

    @Override
    public Vectorizability vectorizability() {
        return Vectorizability.FULL;
    }

    /**
     * Vectorized floor function.
     */
    private static FloatVector floorSIMD(FloatVector v) {
        // Use convert F2I with RTZ then back to get floor
        // For negative numbers, we need floor not truncation
        FloatVector f = (FloatVector) v.convert(VectorOperators.F2I, 0)
            .convert(VectorOperators.I2F, 0);
        // F2I rounds toward zero, which is one too high for negative non-integers. For example,
        // -1.5 truncates to -1.0, v < f holds, and the lane becomes -2.0. Integral values such as
        // -2.0 are left unchanged.
        return f.blend(f.sub(ONE), v.compare(VectorOperators.LT, f));
    }

    /**
     * Gather permutation table values by index, one lane at a time.
     */
    private IntVector gatherPerm(IntVector indices) {
        // Lanes are read out, looked up and packed again. The & 0xFF keeps every index within the
        // first 256 entries, even when a caller passes an unmasked value.
        int[] idx = indices.toArray();
        int[] res = new int[idx.length];
        for (int i = 0; i < idx.length; i++) {
            res[i] = permutation[idx[i] & 0xFF];
        }
        return IntVector.fromArray(I_SPECIES, res, 0);
    }

    /**
     * Gradient computation, evaluated per lane.
     */
    private static FloatVector gradVec(IntVector hash, FloatVector x, FloatVector y, FloatVector z) {
        // h = hash & 15
        // u = h < 8 ? x : y
        // v = h < 4 ? y : h == 12 || h == 14 ? x : z
        // result = ((h&1)==0 ? u : -u) + ((h&2)==0 ? v : -v)
        int[] hArr = hash.toArray();
        float[] xArr = x.toArray();
        float[] yArr = y.toArray();
        float[] zArr = z.toArray();
        float[] resArr = new float[hArr.length];
        
        for (int i = 0; i < hArr.length; i++) {
            // Only the low four bits choose the gradient. For h = 5, u = x and v = z; bit 0
            // negates u and bit 1 is clear, giving -x + z.
            int h = hArr[i] & 15;
            float u = h < 8 ? xArr[i] : yArr[i];
            float v;
            if (h < 4) v = yArr[i];
            else if (h == 12 || h == 14) v = xArr[i];
            else v = zArr[i];
            resArr[i] = ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
        }
        return FloatVector.fromArray(F_SPECIES, resArr, 0);
    }

    /**
     * Vectorized linear interpolation.
     */
    private static FloatVector lerpVec(FloatVector t, FloatVector a, FloatVector b) {
        // t = 0 gives a and t = 1 gives b, up to float rounding. Here t is always a fade value.
        return a.add(t.mul(b.sub(a)));
    }

    /**
     * Vectorized fade curve: 6*t^5 - 15*t^4 + 10*t^3
     */
    private static FloatVector fadeCurve(FloatVector t) {
        // 6t^5 - 15t^4 + 10t^3 = t^3 * (6t^2 - 15t + 10) = t^3 * (t*(6t - 15) + 10)
        return t.mul(t).mul(t).mul(t.mul(t.mul(SIX).add(NEG_15)).add(TEN));
    }

    /**
     * Scalar Perlin noise evaluation.
     */
    private double scalarPerlin(double x, double y, double z) {
        // Math.floor before the int cast rounds negatives down. For example, -0.25 gives cell 255
        // and xf = 0.75.
        int xi = (int) Math.floor(x) & 0xFF;
        int yi = (int) Math.floor(y) & 0xFF;
        int zi = (int) Math.floor(z) & 0xFF;
        double xf = x - Math.floor(x);
        double yf = y - Math.floor(y);
        double zf = z - Math.floor(z);
        double u = fade(xf);
        double v = fade(yf);
        double w = fade(zf);

        // This is the same hashing as evalVec: the sums reach 0..510 and are masked before each
        // lookup.
        int a = permutation[xi] + yi;
        int aa = permutation[a & 0xFF] + zi;
        int ab = permutation[(a + 1) & 0xFF] + zi;
        int b = permutation[(xi + 1) & 0xFF] + yi;
        int ba = permutation[b & 0xFF] + zi;
        int bb = permutation[(b + 1) & 0xFF] + zi;

        return lerp(w,
            lerp(v,
                lerp(u, grad(permutation[aa & 0xFF], xf, yf, zf),
                        grad(permutation[ba & 0xFF], xf - 1, yf, zf)),
                lerp(u, grad(permutation[ab & 0xFF], xf, yf - 1, zf),
                        grad(permutation[bb & 0xFF], xf - 1, yf - 1, zf))),
            lerp(v,
                lerp(u, grad(permutation[(aa + 1) & 0xFF], xf, yf, zf - 1),
                        grad(permutation[(ba + 1) & 0xFF], xf - 1, yf, zf - 1)),
                lerp(u, grad(permutation[(ab + 1) & 0xFF], xf, yf - 1, zf - 1),
                        grad(permutation[(bb + 1) & 0xFF], xf - 1, yf - 1, zf - 1))));
    }

    /**
     * fade(0) = 0 and fade(1) = 1, with zero first and second derivatives at both ends. As a
     * check, fade(0.5) = 0.125 * 4 = 0.5.
     */
    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /**
     * Gradient selection matches gradVec, computed in double.
     */
    private static double grad(int p, double x, double y, double z) {
        int h = p & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : h == 12 || h == 14 ? x : z;
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }
}
