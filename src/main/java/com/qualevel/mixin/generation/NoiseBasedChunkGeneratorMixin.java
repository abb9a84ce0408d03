/*
 * Wraps each setBlockState call on a class_2826 inside fillFromNoise. When Atlas is enabled it
 * raises the section's counters and writes the state straight into field_12878, then returns the
 * state it was given. When disabled, or when any step throws, it calls the wrapped original.
 * require = 0 keeps the mixin from failing when the target call is not found.
 */
package com.qualevel.mixin.generation;

import com.qualevel.config.AtlasConfig;
import com.qualevel.core.IngeniumSafetySystem;

import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_3754;

@org.spongepowered.asm.mixin.Mixin(class_3754.class)
public abstract class NoiseBasedChunkGeneratorMixin
{


    @com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(
            method = "fillFromNoise",
            at = @org.spongepowered.asm.mixin.injection.At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;"
            ),
            require = 0
    )
    private class_2680 ingenium_directPaletteInjection(class_2826 section, int localX, int localY, int localZ, class_2680 blockState, boolean lock, com.llamalad7.mixinextras.injector.wrapoperation.Operation<class_2680> original)
    {
        if (!AtlasConfig.isEnabled()) 
        {
            return original.call(section, localX, localY, localZ, blockState, lock);
        }
        
        try 
        {
            // Mirror functionality of vanilla setBlockState while eliminating recalculation
            section.field_12877++;
            
            if (!blockState.method_26227().method_15769()) 
            {
                // Raised only when method_15769 on the state's method_26227 result returns false.
                section.field_12881++;
            }
            
            if (blockState.method_26229()) 
            {
                section.field_12882++;
            }
            
            // Writes with method_16678 directly, without the lock flag.
            section.field_12878.method_16678(localX, localY, localZ, blockState);
            
            // Return original block state parameter as early return to avoid standard overhead
            return blockState;
        }
        catch (Throwable t) 
        {
            IngeniumSafetySystem.reportFailure("NoiseChunkGeneratorMixin:ingenium_directPaletteInjection", t);
            // After a reported failure the original call still places the block.
            return original.call(section, localX, localY, localZ, blockState, lock);
        }
    }
}
