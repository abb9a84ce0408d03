package com.qualevel.generator;

/**
 * Classification of a DensityFunction tree's vectorization support.
 *
 * <ul>
 *   <li>{@link #FULL} — The entire tree is vectorizable. All operations can be
 *       computed using SIMD vector lanes.</li>
 *   <li>{@link #PARTIAL} — Some parts are vectorizable but at least one part
 *       requires scalar evaluation per lane.</li>
 *   <li>{@link #SCALAR_ONLY} — Every evaluation falls back to per-coordinate
 *       scalar evaluation.</li>
 * </ul>
 */
public enum Vectorizability {
    /**
     * The constants are ordered from most to least vectorizable.
     */
    FULL,
    PARTIAL,
    SCALAR_ONLY
}
