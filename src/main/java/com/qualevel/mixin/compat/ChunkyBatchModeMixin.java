package com.qualevel.mixin.compat;

import com.qualevel.core.AtlasMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Optional cross-mod compatibility mixin for Chunky's generation tasks.
 *
 * <p>Switches Atlas into batch generation mode while a Chunky
 * task is running.</p>
 *
 * <p>This is a soft mixin — if Chunky is absent, Mixin silently
 * skips it because {@code @Pseudo} tolerates missing targets.</p>
 */
@Pseudo
@Mixin(targets = "org.popcraft.chunky.GenerationTask", remap = false)
public abstract class ChunkyBatchModeMixin
{
    /**
     * Signal that Chunky is starting a mass generation task.
     * Enables batch generation mode.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void atlas_onChunkyTaskStarted(CallbackInfo ci)
    {
        // If Atlas is not initialized when a task is built, batch mode never begins, yet a later
        // stop can still reach endBatchGeneration.
        if (AtlasMod.isInitialized())
        {
            AtlasMod.getInstance().getBatchAPI().beginBatchGeneration();
        }
    }

    /**
     * Signal that Chunky's task has stopped/finished.
     * Ends batch generation mode.
     */
    @Inject(method = "stop", at = @At("HEAD"))
    private void atlas_onChunkyTaskStopped(CallbackInfo ci)
    {
        // Runs at the head of stop, before Chunky's own stop logic.
        if (AtlasMod.isInitialized())
        {
            AtlasMod.getInstance().getBatchAPI().endBatchGeneration();
        }
    }
}
