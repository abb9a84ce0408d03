package com.qualevel.mixin;

import net.minecraft.class_2861;

@org.spongepowered.asm.mixin.Mixin(class_2861.class)
public abstract class AnvilToAARFMigratorMixin
{


    /**
     * This runs at RETURN, after the constructor has finished.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "<init>(Lnet/minecraft/world/level/chunk/storage/RegionStorageInfo;Ljava/nio/file/Path;Ljava/nio/file/Path;Z)V", at = @org.spongepowered.asm.mixin.injection.At("RETURN"))
    private void ingenium_interceptRegionCreation(Object info, java.nio.file.Path path, java.nio.file.Path directory, boolean dsync, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci)
    {
        try 
        {
            // Hook point for migrating Anvil .mca region files; currently does nothing
            if (path.toString().endsWith(".mca"))
            {
            }
        }
        catch (Exception e) 
        {
            // The exception is reported and not rethrown, so region creation still completes.
            com.qualevel.core.IngeniumSafetySystem.reportFailure("Failure during AARF inline migration hooking", e);
        }
    }
}
