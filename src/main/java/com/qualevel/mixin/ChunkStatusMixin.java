/*
 * Logs each chunk status at debug level as its constructor finishes, but only when Atlas is
 * enabled; the logging runs inside IngeniumSafetySystem.guard under a named label.
 */
package com.qualevel.mixin;

import com.qualevel.config.AtlasConfig;
import com.qualevel.core.IngeniumSafetySystem;

import net.minecraft.class_2806;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2806.class)
public abstract class ChunkStatusMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Mixin/ChunkStatus");

    @Inject(method = "<init>", at = @At("TAIL"))
    private void ingenium_onStatusRegistered(CallbackInfo ci) {
        if (!AtlasConfig.isEnabled()) return;
        
        IngeniumSafetySystem.guard("ChunkStatusMixin:init", () -> {
            class_2806 self = (class_2806) (Object) this;
            // If the static logger field is still null at construction time, the status name is
            // printed to standard output with a pre-init prefix instead.
            if (LOGGER != null) {
                LOGGER.debug("[ATLAS] ChunkStatus registered: {}", self.method_60550());
            } else {
                System.out.println("[ATLAS-PRE-INIT] ChunkStatus registered: " + self.method_60550());
            }
        });
    }
}
