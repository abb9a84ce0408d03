/*
 * Switches a shared batch flag on and off, and queues square areas of chunks for background
 * generation. begin and end flip an atomic flag, pass the new state to the scheduler's batch mode
 * and tell the optional listener. Repeated calls in the same state are ignored. generateArea
 * submits every chunk of the square at BACKGROUND priority and counts finished chunks down, so the
 * returned future completes with the last one. Areas still in progress are tracked in a shared
 * counter.
 */
package com.qualevel.scheduler;

import com.qualevel.api.AtlasBatchAPI;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BatchModeManager implements AtlasBatchAPI {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/BatchMode");

    @FunctionalInterface
    public interface BatchModeListener {
        void onBatchModeChanged(boolean batchActive);
    }

    private final ChunkGenerationScheduler scheduler;
    private final AtomicBoolean active = new AtomicBoolean(false);
    private final AtomicInteger pendingAreas = new AtomicInteger(0);
    /**
     * Volatile so a listener set on one thread is seen by whichever thread begins or ends batch
     * mode.
     */
    private volatile BatchModeListener listener;

    public BatchModeManager(ChunkGenerationScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void setListener(BatchModeListener listener) {
        this.listener = listener;
    }

    @Override
    public void beginBatchGeneration() {
        // compareAndSet lets only one of several concurrent callers make the transition, so the
        // scheduler and listener hear of each real change once.
        if (active.compareAndSet(false, true)) {
            scheduler.setBatchMode(true);
            LOGGER.info("Batch generation started");
            notifyListener(true);
        } else {
            LOGGER.warn("beginBatchGeneration() called while already in batch mode — ignored");
        }
    }

    @Override
    public CompletableFuture<Void> generateArea(class_1923 center, int radiusChunks) {
        if (radiusChunks < 0) {
            throw new IllegalArgumentException(
                    "radiusChunks must be non-negative, got " + radiusChunks);
        }

        // A side of 2r+1 chunks centred on center: radius 2 gives 5 × 5 = 25 chunks, and radius 0
        // gives only the center.
        int totalChunks = (2 * radiusChunks + 1) * (2 * radiusChunks + 1);
        pendingAreas.incrementAndGet();

        LOGGER.info("Queuing area generation: center={}, radius={}, chunks={}",
                center, radiusChunks, totalChunks);

        CompletableFuture<Void> future = new CompletableFuture<>();

        // Shared by all chunk callbacks of this area; whichever brings it to zero completes the
        // future and removes the area from pendingAreas.
        AtomicInteger remaining = new AtomicInteger(totalChunks);

        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                class_1923 chunkPos = new class_1923(
                        center.field_9181 + dx,
                        center.field_9180 + dz
                );

                // No target status is passed, so the task uses the default footprint; BACKGROUND
                // tasks wait in the scheduler's queue until its tick drains them.
                scheduler.submit(chunkPos, null, ChunkPriority.BACKGROUND, () -> {
                    if (remaining.decrementAndGet() == 0) {
                        pendingAreas.decrementAndGet();
                        future.complete(null);
                    }
                });
            }
        }

        return future;
    }

    @Override
    public void endBatchGeneration() {
        if (active.compareAndSet(true, false)) {
            scheduler.setBatchMode(false);
            LOGGER.info("Batch generation ended. Remaining pending areas: {}", pendingAreas.get());
            notifyListener(false);
        } else {
            LOGGER.warn("endBatchGeneration() called while not in batch mode — ignored");
        }
    }

    public boolean isActive() {
        return active.get();
    }

    public int getPendingAreas() {
        return pendingAreas.get();
    }

    private void notifyListener(boolean batchActive) {
        // Read into a local once so a concurrent setListener cannot change the value between the
        // null check and the call.
        BatchModeListener current = listener;
        if (current != null) {
            current.onBatchModeChanged(batchActive);
        }
    }
}
