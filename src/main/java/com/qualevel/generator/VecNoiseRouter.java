package com.qualevel.generator;

import net.minecraft.class_6953;

/**
 * Vectorized noise router: a vectorized counterpart of {@link class_6953}.
 *
 * <p>Each field holds the compiled {@link VecDensityFunction} of the matching
 * vanilla router entry.</p>
 *
 * @param barrierNoise Barrier noise
 * @param fluidLevelFloodednessNoise Fluid level floodedness noise
 * @param fluidLevelSpreadNoise Fluid level spread noise
 * @param lavaNoise Lava noise
 * @param temperature Temperature
 * @param vegetation Vegetation
 * @param continents Continentalness
 * @param erosion Erosion
 * @param depth Depth
 * @param ridges Ridges
 * @param initialDensityWithoutJaggedness Initial density without jaggedness
 * @param finalDensity Final density
 * @param veinToggle Vein toggle
 * @param veinRidged Vein ridged
 * @param veinGap Vein gap
 * @see class_6953
 */
public record VecNoiseRouter(
        VecDensityFunction barrierNoise,
        VecDensityFunction fluidLevelFloodednessNoise,
        VecDensityFunction fluidLevelSpreadNoise,
        VecDensityFunction lavaNoise,
        VecDensityFunction temperature,
        VecDensityFunction vegetation,
        VecDensityFunction continents,
        VecDensityFunction erosion,
        VecDensityFunction depth,
        VecDensityFunction ridges,
        VecDensityFunction initialDensityWithoutJaggedness,
        VecDensityFunction finalDensity,
        VecDensityFunction veinToggle,
        VecDensityFunction veinRidged,
        VecDensityFunction veinGap
) {

    /**
     * Compiles a vanilla {@link class_6953} to a {@link VecNoiseRouter}.
     *
     * <p>This method converts all 15 density function fields from the vanilla noise router
     * into their vectorized equivalents.</p>
     *
     * @param vanilla the vanilla noise router to compile
     * @param compiler the density function compiler
     * @return a vectorized equivalent noise router
     */
    public static VecNoiseRouter compile(class_6953 vanilla, DensityFunctionCompiler compiler) {
        // Arguments must follow the record component order. Every component has the same type, so
        // swapping two lines still compiles and silently puts one density into the wrong field.
        // Each comp_ getter pairs with the field named in its trailing comment, and the getter
        // numbers do not follow field order: temperature reads comp_420, while vegetation reads
        // comp_539. Each of the fifteen entries is compiled by its own compiler call.
        return new VecNoiseRouter(
                compiler.compile(vanilla.comp_414()), // barrierNoise
                compiler.compile(vanilla.comp_415()), // fluidLevelFloodednessNoise
                compiler.compile(vanilla.comp_416()), // fluidLevelSpreadNoise
                compiler.compile(vanilla.comp_417()), // lavaNoise
                compiler.compile(vanilla.comp_420()), // temperature
                compiler.compile(vanilla.comp_539()), // vegetation
                compiler.compile(vanilla.comp_484()), // continents
                compiler.compile(vanilla.comp_423()), // erosion
                compiler.compile(vanilla.comp_424()), // depth
                compiler.compile(vanilla.comp_485()), // ridges
                compiler.compile(vanilla.comp_486()), // initialDensityWithoutJaggedness
                compiler.compile(vanilla.comp_487()), // finalDensity
                compiler.compile(vanilla.comp_428()), // veinToggle
                compiler.compile(vanilla.comp_429()), // veinRidged
                compiler.compile(vanilla.comp_430())  // veinGap
        );
    }

    /**
     * Converts this vectorized noise router back to a vanilla {@link class_6953}.
     *
     * @return never returns normally
     * @throws UnsupportedOperationException always (not yet implemented)
     */
    public class_6953 toVanillaRouter() {
        throw new UnsupportedOperationException("toVanillaRouter not yet implemented for 1.21.1");
    }
}
