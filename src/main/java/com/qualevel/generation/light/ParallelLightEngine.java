package com.qualevel.generation.light;

import com.qualevel.config.AtlasConfig;
import com.qualevel.core.AtlasMod;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import net.minecraft.class_2791;

/**
 * Runs lighting tasks on the generation pool while holding read locks on the
 * chunk's 3x3 neighborhood. When parallel lighting is disabled the task runs
 * synchronously on the calling thread.
 */
public final class ParallelLightEngine {

    private ParallelLightEngine() {
    }

    private static final WavefrontLightEngine WAVEFRONT_ENGINE = new WavefrontLightEngine();

    public static CompletableFuture<Void> lightChunkAsync(class_2791 chunk, Runnable vanillaLightTask) {
        if (!AtlasConfig.get().enableParallelLighting) {
            // The synchronous path lets exceptions from the task reach the caller and returns an
            // already completed future.
            vanillaLightTask.run();
            return CompletableFuture.completedFuture(null);
        }

        // Completed once the task has run, failed or timed out on its locks.
        CompletableFuture<Void> optFuture = new CompletableFuture<>();

        // The future completes normally on success and exceptionally on lock timeout or failure,
        // so callers can tell these outcomes apart.
        AtlasMod.getInstance().getPoolManager().submitGeneration(() -> {
            boolean locked = false;
            Exception failure = null;
            try {
                // Lock the 9 surrounding chunks before running the light task
                locked = LightLockManager.acquire3x3ReadLocks(chunk.method_12004());

                if (locked) {
                    vanillaLightTask.run();
                } else {
                    AtlasMod.LOGGER.warn("Light Engine lock timeout for chunk: {}", chunk.method_12004());
                    failure = new TimeoutException("Light Engine lock timeout for chunk: " + chunk.method_12004());
                }
            } catch (Exception e) {
                AtlasMod.LOGGER.error("Lighting calculation failed for chunk: {}", chunk.method_12004(), e);
                failure = e;
            } finally {
                // Unlocking is skipped when acquisition failed, because acquire3x3ReadLocks has
                // already released any partial locks.
                if (locked) {
                    LightLockManager.release3x3ReadLocks(chunk.method_12004());
                }
                // Completing in finally means waiters never hang, even if the task throws.
                if (failure != null) {
                    optFuture.completeExceptionally(failure);
                } else {
                    optFuture.complete(null);
                }
            }
        });

        return optFuture;
    }
}
