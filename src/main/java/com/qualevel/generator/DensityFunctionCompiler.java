/*
 * Turns a class_6910 density function into a VecDensityFunction. compile wraps the original
 * function through fallback when the config disables the feature or the analyser classifies the
 * function as scalar-only. Otherwise it memoises the result of compileInternal per function
 * instance. compileInternal branches on substrings of the class name; only end-island names get a
 * dedicated form, and every other branch returns the scalar wrapper.
 */
package com.qualevel.generator;

import com.qualevel.config.AtlasConfig;
import com.qualevel.generation.noise.NoiseTileCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3756;
import net.minecraft.class_5822;
import net.minecraft.class_6910;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DensityFunctionCompiler {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/DFC");

    private final NoiseTileCache noiseCache;
    private final Map<class_6910, VecDensityFunction> compileCache = new ConcurrentHashMap<>();

    public DensityFunctionCompiler(NoiseTileCache noiseCache) {
        this.noiseCache = noiseCache;
    }

    public VecDensityFunction compile(class_6910 function) {
        // Fallbacks returned before the cache lookup are built fresh on each call and are never
        // stored.
        if (!AtlasConfig.isEnabled()) return fallback(function);

        Vectorizability v = VectorizabilityAnalyzer.classifyByInstance(function);
        if (v == Vectorizability.SCALAR_ONLY) return fallback(function);

        // The cache is keyed on the function object, so later calls with the same instance reuse
        // one compiled result.
        return compileCache.computeIfAbsent(function, this::compileInternal);
    }

    private VecDensityFunction compileInternal(class_6910 function) {
        String className = function.getClass().getName();

        // ── Constant ──
        if (className.contains("Constant")) {
            return fallback(function);
        }

        if (className.contains("TwoArgumentCombined") ||
            className.contains("TwoArgumentSimpleFunction")) {
            return fallback(function);
        }

        if (className.contains("Clamp")) {
            return fallback(function);
        }

        if (className.contains("RangeChoice")) {
            return fallback(function);
        }

        if (className.contains("ShiftedNoise")) {
            return fallback(function);
        }

        if (function instanceof class_5822) {
            return fallback(function);
        }

        // The checks run in order, so any name containing "Noise" stops here, even one that also
        // contains "EndIslands".
        if (className.contains("Noise")) {
            return fallback(function);
        }

        // ── EndIslandsDensityFunction ──
        if (className.contains("EndIslandDensity") || className.contains("EndIslands")) {
            // Reached only by names containing one of these substrings and none of the substrings
            // tested above.
            return new VecDensityFunction.VecEndIslands(0L);
        }
        return fallback(function);
    }

    private VecPerlinNoise compileImprovedNoise(class_3756 noise,
                                                 double scale, double amplitude) {
        return new VecPerlinNoise(
                noise.field_16590, noise.field_16591,
                noise.field_16589, noise.field_16588,
                scale, amplitude);
    }

    private VecDensityFunction fallback(class_6910 function) {
        // Scalar fallback: samples the original function at the given block position
        return new VecDensityFunction.ScalarFallback(
                args -> function.method_40464(new class_6910.class_6912() {
                    @Override public int comp_371() { return (int) args[0]; }
                    @Override public int comp_372() { return (int) args[1]; }
                    @Override public int comp_373() { return (int) args[2]; }
                })
        );
    }
}
