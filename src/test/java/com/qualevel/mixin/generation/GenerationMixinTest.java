/*
 * Drives ChunkNoiseSamplerMixin's density redirect by reflection on a sampler whose cell sizes and
 * counts are set by hand, with a router of nulls and a compiler built with null. The redirect must
 * cancel the callback and overwrite every slot of a NaN-filled buffer with what the compiled node
 * gives.
 */
package com.qualevel.mixin.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.generator.DensityFunctionCompiler;
import com.qualevel.generator.VecNoiseRouter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_6910;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** ChunkNoiseSamplerMixin filling one cell through its vector path. */
class GenerationMixinTest {

    /** Compiled to the vector end-islands node, which gives 0 everywhere. */
    static final class EndIslandsProbe implements class_6910 {
        @Override
        public double method_40464(class_6910.class_6912 pos) {
            // The scalar result of 1 differs from the 0 the vector node gives, so all-zero output
            // shows the compiled vector path filled the buffer rather than calls to this method.
            return 1;
        }
    }

    @Test
    void vectorFillWritesOneCell() throws Exception {
        ChunkNoiseSamplerMixin sampler = new ChunkNoiseSamplerMixin() {
            @Override public int comp_371() { return 6; }
            @Override public int comp_372() { return -59; }
            @Override public int comp_373() { return -3; }
        };
        // Cells 4 blocks wide and 8 high, 4 by 8 of them per chunk.
        sampler.field_36590 = 4;
        sampler.field_36591 = 8;
        sampler.field_34599 = 4;
        sampler.field_34598 = 8;
        sampler.atlas_setVecRouter(new VecNoiseRouter(null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null));
        Field compiler = ChunkNoiseSamplerMixin.class.getDeclaredField("atlas_compiler");
        compiler.setAccessible(true);
        compiler.set(sampler, new DensityFunctionCompiler(null));
        Method fill = ChunkNoiseSamplerMixin.class.getDeclaredMethod("atlas_redirectDensityEvaluation",
                double[].class, class_6910.class, CallbackInfo.class);
        fill.setAccessible(true);

        // One slot per block of one cell, 4 by 4 across and 8 high, 128 in all; NaN marks any slot
        // left unwritten, since assertEquals(0.0, NaN) fails.
        double[] values = new double[4 * 4 * 8];
        java.util.Arrays.fill(values, Double.NaN);
        CallbackInfo ci = new CallbackInfo("fillAllDirectly", true);
        fill.invoke(sampler, values, new EndIslandsProbe(), ci);
        assertTrue(ci.isCancelled());
        for (double value : values) {
            assertEquals(0.0, value);
        }
    }
}
