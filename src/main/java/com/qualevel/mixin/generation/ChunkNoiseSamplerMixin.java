/*
 * Lets fillAllDirectly be answered by vector code. It only does so when Atlas is enabled and a
 * VecNoiseRouter has been set through atlas_setVecRouter. In that case it compiles the density
 * function and rounds the sampler's block position down to the cell's first block. It builds one
 * coordinate per block in the sampler's order, fills values in SIMD-width chunks with a scalar
 * tail, and cancels the original. Without a router, or for a scalar-only function, the method
 * returns early and the original runs.
 */
package com.qualevel.mixin.generation;

import com.qualevel.generator.IAtlasNoiseSampler;

import net.minecraft.class_6568;
import net.minecraft.class_6910;

@org.spongepowered.asm.mixin.Mixin(class_6568.class)
public abstract class ChunkNoiseSamplerMixin implements class_6910.class_6912, IAtlasNoiseSampler
{


    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final int field_34599;

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final int field_34598;

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private int field_34601;

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private int field_34602;

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final int field_34603;

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final int field_34604;

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final int field_36590;

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final int field_36591;

    @org.spongepowered.asm.mixin.Shadow int field_36572;

    @org.spongepowered.asm.mixin.Shadow public abstract int comp_371();

    @org.spongepowered.asm.mixin.Shadow public abstract int comp_372();

    @org.spongepowered.asm.mixin.Shadow public abstract int comp_373();

    /**
     * Stays null until atlas_setVecRouter is called; while null, every fillAllDirectly call runs
     * unchanged.
     */
    @org.spongepowered.asm.mixin.Unique
    private com.qualevel.generator.VecNoiseRouter atlas_vecRouter;

    /**
     * Created on the first redirected fill and reused by this sampler for every later fill.
     */
    @org.spongepowered.asm.mixin.Unique
    private com.qualevel.generator.DensityFunctionCompiler atlas_compiler;

    @Override
    public void atlas_setVecRouter(com.qualevel.generator.VecNoiseRouter router)
    {
        this.atlas_vecRouter = router;
    }

    @Override
    public java.util.Optional<com.qualevel.generator.VecNoiseRouter> atlas_getVecRouter()
    {
        return java.util.Optional.ofNullable(this.atlas_vecRouter);
    }

    @org.spongepowered.asm.mixin.injection.Inject(method = "fillAllDirectly", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void atlas_redirectDensityEvaluation(double[] values, class_6910 function, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci)
    {
        if (!com.qualevel.config.AtlasConfig.isEnabled() || this.atlas_vecRouter == null)
        {
            return;
        }

        if (this.atlas_compiler == null)
        {
            // AtlasMod.getInstance() must already be available when the first redirected fill
            // happens.
            this.atlas_compiler = new com.qualevel.generator.DensityFunctionCompiler(com.qualevel.core.AtlasMod.getInstance().getNoiseCache());
        }

        // The function is compiled again on every call; only the compiler object is kept.
        com.qualevel.generator.VecDensityFunction vecFunc = this.atlas_compiler.compile(function);
        
        // Returning without ci.cancel() lets the original fillAllDirectly fill values.
        if (vecFunc.vectorizability() == com.qualevel.generator.Vectorizability.SCALAR_ONLY)
        {
            // Leave default Minecraft evaluation running if scalar-only
            return;
        }

        // Fast-path vector evaluation
        int size = values.length;
        // values holds one cell, field_36590 * field_36590 * field_36591 blocks (4, 4 and 8 give
        // 128), in the sampler's own order: y from the top of the cell down, then x, then z
        // innermost.
        com.qualevel.generator.VectorizedCoordinates coords = new com.qualevel.generator.VectorizedCoordinates(size);

        // The sampler's block position lies in the cell being filled, and cells start on multiples
        // of their size, so rounding it down gives the cell's first block.
        int cellX = Math.floorDiv(this.comp_371(), this.field_36590) * this.field_36590;
        // floorDiv rounds toward negative infinity, so a block y of -5 with a cell height of 8
        // gives -1 * 8 = -8. Plain division would give 0.
        int cellY = Math.floorDiv(this.comp_372(), this.field_36591) * this.field_36591;
        int cellZ = Math.floorDiv(this.comp_373(), this.field_36590) * this.field_36590;

        // Populate vector coordinate tiles from block positions
        int idx = 0;
        // coords has values.length slots, so the cell's width * width * height must not exceed
        // values.length, or setPosition gets an index past the end.
        for (int y = this.field_36591 - 1; y >= 0; y--)
        {
            int by = cellY + y;
            for (int x = 0; x < this.field_36590; x++)
            {
                int bx = cellX + x;
                for (int z = 0; z < this.field_36590; z++)
                {
                    int bz = cellZ + z;
                    coords.setPosition(idx, bx, by, bz);
                    idx++;
                }
            }
        }

        // Evaluate vector functions in parallel batches
        int speciesLen = jdk.incubator.vector.FloatVector.SPECIES_PREFERRED.length();
        float[] xCoords = coords.xCoords();
        float[] yCoords = coords.yCoords();
        float[] zCoords = coords.zCoords();

        // Example: 100 values with 8 lanes give 12 full vector chunks covering 96 values, then a
        // tail of 4 evaluated one at a time. With 128 values there is no tail.
        for (int i = 0; i < size; i += speciesLen)
        {
            int limit = Math.min(speciesLen, size - i);
            if (limit == speciesLen)
            {
                // evalVec reads a full lane's worth of coordinates starting at index i of coords.
                jdk.incubator.vector.FloatVector res = vecFunc.evalVec(coords, i);
                for (int j = 0; j < speciesLen; j++)
                {
                    // Each float lane is widened to double when stored.
                    values[i + j] = res.lane(j);
                }
            }
            else
            {
                // Scalar fallback for tail values
                for (int j = 0; j < limit; j++)
                {
                    // The tail reads the same float coordinate arrays at the same indices the
                    // vector path would use.
                    values[i + j] = vecFunc.evalScalar(xCoords[i + j], yCoords[i + j], zCoords[i + j]);
                }
            }
        }

        // Cancelling only after every slot is written keeps the original from running and
        // overwriting the computed values.
        ci.cancel();
    }
}
