package com.qualevel.generator;

import net.minecraft.class_5822;
import net.minecraft.class_6910;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determines the vectorization strategy for DensityFunctions.
 *
 * <p>Classifies as:</p>
 * <ul>
 *   <li>{@link Vectorizability#FULL} — entire tree vectorizable</li>
 *   <li>{@link Vectorizability#PARTIAL} — some leaves require scalar fallback</li>
 *   <li>{@link Vectorizability#SCALAR_ONLY} — entire tree must be scalar</li>
 * </ul>
 *
 * <p>Vanilla DensityFunctions are classified with heuristics based on their
 * class names. Unknown function types are assumed to require scalar fallback.</p>
 */
public final class VectorizabilityAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/VecAnalyzer");

    private VectorizabilityAnalyzer() {}

    /**
     * Analyze the DensityFunction tree rooted at {@code root}.
     *
     * @param root The VecDensityFunction root node
     * @return The classification of this tree
     */
    public static Vectorizability analyze(VecDensityFunction root) {
        return root.vectorizability();
    }

    /**
     * Classify a vanilla DensityFunction by inspecting its class name
     * and type. This is used to decide whether to
     * attempt vectorization or fall back to scalar.
     *
     * @param function The vanilla DensityFunction to classify
     * @return The inferred Vectorizability
     */
    public static Vectorizability classifyByInstance(class_6910 function) {
        Class<?> clazz = function.getClass();
        // getName includes the package and any enclosing class, and every test is a substring
        // match. The checks therefore run in order and the first match wins.
        String className = clazz.getName();

        // Constant is always vectorizable
        if (className.contains("Constant")) {
            return Vectorizability.FULL;
        }

        // Simple two-argument and function-based types have vectorizable implementations
        if (className.contains("TwoArgumentCombined") || className.contains("TwoArgumentSimpleFunction")) {
            return Vectorizability.FULL;
        }

        // Simple function-based types
        if (className.contains("Clamp")) {
            return Vectorizability.FULL;
        }

        // Range choice is vectorizable (selects between branches based on input range)
        if (className.contains("RangeChoice")) {
            return Vectorizability.FULL;
        }

        // Shifted noise is vectorizable
        if (className.contains("ShiftedNoise")) {
            return Vectorizability.FULL;
        }

        // This type test applies no matter what the class is named.
        if (function instanceof class_5822) {
            return Vectorizability.FULL;
        }

        // End island functions — PARTIAL (opaque to us)
        // Must come before generic Noise matching
        if (className.contains("EndIslandDensity") || className.contains("EndIslands")) {
            return Vectorizability.PARTIAL;
        }

        // Spline-based functions are evaluated per lane in scalar code — PARTIAL, as VecSplineNode reports
        if (className.contains("Spline")) {
            return Vectorizability.PARTIAL;
        }

        // Other noise-based functions are treated as vectorizable
        if (className.contains("Noise") || className.contains("NoiseFunction")) {
            return Vectorizability.FULL;
        }

        // Shift/scaling functions wrap other functions but are vectorizable themselves
        if (className.contains("Shift")) {
            // Only names containing "Shift" but not "Noise" reach this point, since the others
            // returned earlier.
            return Vectorizability.FULL;
        }

        // Anything else is unknown — conservative scalar fallback
        LOGGER.debug("Unknown DensityFunction type '{}' (class: {}) — conservatively marking as SCALAR_ONLY",
            function, className);
        // The function itself is passed to the logger, so its toString runs only when debug output
        // is enabled.
        return Vectorizability.SCALAR_ONLY;
    }

    /**
     * Analyze and log the results.
     */
    public static void logAnalysis(VecDensityFunction root) {
        Vectorizability result = analyze(root);
        // This is logged at info level on every call.
        LOGGER.info("DFC tree vectorizability: {}", result);
    }
}
