/*
 * Runs after each class_2861 constructor returns and, when useAarfFormat is on and the path ends
 * in ".mca" (case-sensitive, so ".MCA" is skipped), hands that path to
 * ARFMigrator.migrateRegionFile.
 */
package com.qualevel.mixin;

import net.minecraft.class_2861;
import net.minecraft.class_9240;

@org.spongepowered.asm.mixin.Mixin(class_2861.class)
public abstract class AnvilToAARFMigratorMixin
{


    @org.spongepowered.asm.mixin.injection.Inject(method = "<init>(Lnet/minecraft/world/level/chunk/storage/RegionStorageInfo;Ljava/nio/file/Path;Ljava/nio/file/Path;Z)V", at = @org.spongepowered.asm.mixin.injection.At("RETURN"))
    private void ingenium_interceptRegionCreation(class_9240 info, java.nio.file.Path path, java.nio.file.Path directory, boolean dsync, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci)
    {
        try 
        {
            // Migrates each Anvil .mca region file as it is opened: a .bak copy and a new .arf
            // beside it.
            if (com.qualevel.config.AtlasConfig.get().useAarfFormat && path.toString().endsWith(".mca"))
            {
                com.qualevel.io.arf.ARFMigrator.migrateRegionFile(path);
            }
        }
        catch (Exception e) 
        {
            // The failure is reported, not rethrown, so the constructor still completes even when
            // migration fails.
            com.qualevel.core.IngeniumSafetySystem.reportFailure("Failure during AARF inline migration hooking", e);
        }
    }
}
