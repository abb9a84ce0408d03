/*
 * Wraps the chunk holder's generation-scheduling call inside getChunkFutureMainThread the same way
 * the range-future path is wrapped, but submits to the DAG scheduler with priority 2. Work reaches
 * the scheduler only when the config enables Atlas, the mod is initialized and the status name
 * resolves to a ChunkGenStatus constant. Every other case returns the original call's future
 * directly, so callers get the same future type either way.
 */
package com.qualevel.mixin;

import com.qualevel.config.AtlasConfig;
import com.qualevel.core.AtlasMod;
import com.qualevel.scheduler.dag.ChunkGenStatus;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3193;
import net.minecraft.class_3215;
import net.minecraft.class_3898;
import net.minecraft.class_9259;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_3215.class)
public abstract class ServerChunkCacheMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Mixin/ServerChunkCache");

    @WrapOperation(
            method = "getChunkFutureMainThread",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ChunkHolder;scheduleChunkGenerationTask(Lnet/minecraft/world/level/chunk/status/ChunkStatus;Lnet/minecraft/server/level/ChunkMap;)Ljava/util/concurrent/CompletableFuture;"
            )
    )
    private CompletableFuture<class_9259<class_2791>> ingenium_wrapMainThreadScheduler(
            class_3193 chunkHolder,
            class_2806 chunkStatus,
            class_3898 chunkMap,
            Operation<CompletableFuture<class_9259<class_2791>>> original) {

        // When Atlas is disabled or not initialized, the vanilla call runs directly; getInstance
        // throws after a hard-conflict abort or a failed init.
        if (!AtlasConfig.isEnabled() || !AtlasMod.isInitialized()) {
            return original.call(chunkHolder, chunkStatus, chunkMap);
        }

        // Strips the namespace and uppercases with Locale.ROOT so the result can match an enum
        // constant name; for example "minecraft:full" gives "FULL".
        String statusName = chunkStatus.method_60550()
            .replace("minecraft:", "")
            .toUpperCase(Locale.ROOT);

        ChunkGenStatus dagStatus;
        try {
            dagStatus = ChunkGenStatus.valueOf(statusName);
        } catch (IllegalArgumentException e) {
            // valueOf throws on a name with no constant, so such statuses bypass the DAG and use
            // vanilla scheduling.
            return original.call(chunkHolder, chunkStatus, chunkMap);
        }

        int priority = 2;

        // The vanilla scheduling call is passed as a deferred lambda rather than run here, leaving
        // requestChunk to decide when it runs; the caller receives whatever future requestChunk
        // returns.
        return AtlasMod.getInstance().getScheduler().getDagScheduler().requestChunk(
                chunkHolder.method_60473().field_9181,
                chunkHolder.method_60473().field_9180,
                dagStatus,
                priority,
                () -> original.call(chunkHolder, chunkStatus, chunkMap)
        );
    }
}
