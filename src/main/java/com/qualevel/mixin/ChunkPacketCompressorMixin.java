/*
 * Hooks the head of class_2672.write as a cancellable injection, but no path here calls
 * ci.cancel(), so the original write always runs.
 */
package com.qualevel.mixin;

import com.qualevel.config.AtlasConfig;

import net.minecraft.class_2540;
import net.minecraft.class_2672;

@org.spongepowered.asm.mixin.Mixin(class_2672.class)
public abstract class ChunkPacketCompressorMixin
{


    @org.spongepowered.asm.mixin.injection.Inject(method = "write", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void ingenium_compressChunkData(class_2540 buffer, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci)
    {
        // With enableNetworkCompression off the hook returns at once.
        if (!AtlasConfig.get().enableNetworkCompression) 
        {
            return;
        }
        
        // Compression is not applied yet; the vanilla write always proceeds.
    }
}
