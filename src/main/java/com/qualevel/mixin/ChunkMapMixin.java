/*
 * Intercepts the chunk holder's generation-scheduling call made from getChunkRangeFuture and, when
 * Atlas is active, routes it through the DAG scheduler with priority 3 instead of running it
 * directly. A request reaches the scheduler only when the requested status maps onto a
 * ChunkGenStatus constant. The vanilla call is kept as a lambda so the scheduler still has the
 * real work to run. An unmapped status or an inactive mod runs the original call unchanged.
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
import net.minecraft.class_3898;
import net.minecraft.class_9259;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_3898.class)
public abstract class ChunkMapMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Mixin/ChunkMap");

    @WrapOperation(
            method = "getChunkRangeFuture",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ChunkHolder;scheduleChunkGenerationTask(Lnet/minecraft/world/level/chunk/status/ChunkStatus;Lnet/minecraft/server/level/ChunkMap;)Ljava/util/concurrent/CompletableFuture;"
            )
    )
    private CompletableFuture<class_9259<class_2791>> ingenium_wrapRangeFutureScheduler(
            class_3193 chunkHolder,
            class_2806 chunkStatus,
            class_3898 chunkMap,
            Operation<CompletableFuture<class_9259<class_2791>>> original) {

        // When Atlas is disabled or not initialized, the vanilla scheduling call runs unchanged and
        // the DAG scheduler is bypassed.
        if (!AtlasConfig.isEnabled() || !AtlasMod.isInitialized()) {
            return original.call(chunkHolder, chunkStatus, chunkMap);
        }

        // Turns the status identifier into an enum-style name, e.g. "minecraft:structure_starts"
        // becomes "STRUCTURE_STARTS"; Locale.ROOT keeps the uppercasing independent of the default
        // locale.
        String statusName = chunkStatus.method_60550()
            .replace("minecraft:", "")
            .toUpperCase(Locale.ROOT);

        ChunkGenStatus dagStatus;
        try {
            dagStatus = ChunkGenStatus.valueOf(statusName);
        } catch (IllegalArgumentException e) {
            // Statuses with no matching ChunkGenStatus constant make valueOf throw, so they fall
            // back to the unwrapped call instead of entering the DAG.
            return original.call(chunkHolder, chunkStatus, chunkMap);
        }

        int priority = 3;

        // The original call is not run here; it is handed to requestChunk as a lambda along with
        // the holder's position fields and the priority, and the caller gets whatever future
        // requestChunk returns.
        return AtlasMod.getInstance().getScheduler().getDagScheduler().requestChunk(
                chunkHolder.method_60473().field_9181,
                chunkHolder.method_60473().field_9180,
                dagStatus,
                priority,
                () -> original.call(chunkHolder, chunkStatus, chunkMap)
        );
    }
}
