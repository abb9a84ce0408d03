/*
 * After each server tick, when Atlas is enabled and initialized, averages the server's recorded
 * tick times. The result is fed to the scheduler's throttle through recordTickDuration.
 */
package com.qualevel.mixin;

import com.qualevel.config.AtlasConfig;
import com.qualevel.core.AtlasMod;
import com.qualevel.core.IngeniumSafetySystem;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * MinecraftServerMixin - Connects server tick to Atlas scheduler.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

	private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Mixin/MinecraftServer");

	/**
	 * Hook into tickServer to notify Atlas after each tick.
	 */
	@Inject(method = "tickServer", at = @At("TAIL"))
	private void ingenium_afterTick(CallbackInfo ci) {
		if (!AtlasConfig.isEnabled())
			return;

		IngeniumSafetySystem.guard("MinecraftServerMixin:afterTick", () -> {
			// getInstance is reached only after isInitialized returns true.
			if (AtlasMod.isInitialized()) {
				MinecraftServer self = (MinecraftServer) (Object) this;
				// Record average tick duration for throttle regulation
				long[] times = self.method_54835();
				// Sums every entry and then divides by the count, e.g. entries of 40 million and
				// 60 million give 50 million.
				long tickNanos = 0;
				for (long time : times)
					tickNanos += time;
				// An empty array skips the division, which avoids dividing by zero and reports 0.
				if (times.length > 0)
					tickNanos /= times.length;

				AtlasMod.getInstance().getScheduler().getThrottle().recordTickDuration(tickNanos);
			}
		});
	}
}
