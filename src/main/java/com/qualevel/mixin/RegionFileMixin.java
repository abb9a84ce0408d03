package com.qualevel.mixin;

import com.qualevel.config.AtlasConfig;
import com.qualevel.core.IngeniumSafetySystem;

import net.minecraft.class_2867;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks into Minecraft's {@link class_2867} constructor to report
 * that the Atlas I/O hook is active.
 */
@Mixin(class_2867.class)
public abstract class RegionFileMixin {

    private static final org.slf4j.Logger LOGGER =
            org.slf4j.LoggerFactory.getLogger("Atlas/Mixin/RegionFile");

    /**
     * Static, so it is shared by every instance. It is set only after the message has been logged.
     */
    private static boolean logged = false;

    /**
     * Logs a one-time message when the first region file is constructed.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void ingenium_onRegionFileInit(CallbackInfo ci)
    {
        // While disabled, neither the log line nor the flag change happens, so enabling later
        // still produces the message.
        if (!AtlasConfig.isEnabled()) return;

        IngeniumSafetySystem.guard("RegionFileMixin:init", () -> {
            if (!logged)
            {
                LOGGER.info("[ATLAS] RegionFileStorage initialized — async I/O hook active");
                logged = true;
            }
        });
    }
}
