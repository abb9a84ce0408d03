package com.qualevel.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_6910;

import org.junit.jupiter.api.Test;

/** J18: what ChunkNoiseSamplerMixin calls, compiling a density function and evaluating it. */
class DensityFunctionCompilerTest {

    @Test
    void fallbackSamplesTheVanillaFunctionAtTheBlockPosition() {
        class_6910 function = pos -> pos.comp_371() * 100 + pos.comp_372() * 10 + pos.comp_373();
        DensityFunctionCompiler compiler = new DensityFunctionCompiler(null);

        VecDensityFunction compiled = compiler.compile(function);
        // Coordinates are truncated toward zero, as the comment in fallback says.
        assertEquals(123f, compiled.evalScalar(1.9f, 2.5f, 3.1f));
        assertEquals(-100f, compiled.evalScalar(-1.5f, 0f, 0f));
    }
}
