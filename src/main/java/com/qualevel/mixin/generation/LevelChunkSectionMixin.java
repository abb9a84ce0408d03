/*
 * Replaces class_2826.fillBiomesFromNoise when Atlas is enabled. It gets a writable container from
 * the biome field through method_44350 and writes a 4×4×4 block of entries. Each entry comes from
 * resolver.method_38109 at x, y, z plus the local offset. It then stores the container back into
 * the field and cancels the original. Any Throwable is reported and the original method runs.
 */
package com.qualevel.mixin.generation;

import com.qualevel.config.AtlasConfig;
import com.qualevel.core.IngeniumSafetySystem;

import net.minecraft.class_1959;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_6544;
import net.minecraft.class_6780;
import net.minecraft.class_6880;
import net.minecraft.class_7522;

@org.spongepowered.asm.mixin.Mixin(class_2826.class)
public abstract class LevelChunkSectionMixin
{
    @org.spongepowered.asm.mixin.Shadow private class_7522<class_6880<class_1959>> field_34556; // biomes field

    /**
     * The loops cover local positions 0 to 3 on each axis, 64 entries in all.
     */
    private static final int ATLAS_SLICE_SIZE = 4;

    @org.spongepowered.asm.mixin.injection.Inject(method = "fillBiomesFromNoise", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void ingenium_populateBiomes(class_6780 resolver, class_6544.class_6552 sampler, int x, int y, int z, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci)
    {
        if (!AtlasConfig.isEnabled()) return;

        try 
        {
            class_2841<class_6880<class_1959>> writableContainer = this.field_34556.method_44350();

            for (int posY = 0; posY < ATLAS_SLICE_SIZE; posY++) 
            {
                for (int posZ = 0; posZ < ATLAS_SLICE_SIZE; posZ++) 
                {
                    for (int posX = 0; posX < ATLAS_SLICE_SIZE; posX++) 
                    {
                        // The container is indexed by local position, while the resolver receives
                        // absolute coordinates, for example x + 2 when posX is 2.
                        writableContainer.method_16678(posX, posY, posZ, resolver.method_38109(x + posX, y + posY, z + posZ, sampler));
                    }
                }
            }

            // The field is reassigned only after all 64 writes succeed.
            this.field_34556 = writableContainer;

            // Explicitly bypass standard population loops
            ci.cancel();
        }
        catch (Throwable t) 
        {
            // No cancel happens on this path, so the original fillBiomesFromNoise runs after the
            // report.
            IngeniumSafetySystem.reportFailure("LevelChunkSectionMixin:ingenium_populateBiomes", t);
        }
    }
}
