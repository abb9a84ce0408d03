/*
 * Starts the example host, queues one background task and completes one NOISE request through the
 * DAG scheduler. It then ticks through a full sampling window and checks the bridge's queue
 * status, budget and throughput against the scheduler. The config directory is set before the host
 * starts, and the host is stopped at the end.
 */
package com.qualevel.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.api.AtlasGovernorBridge;
import com.qualevel.api.QueueStatus;
import com.qualevel.core.AtlasMod;
import com.qualevel.host.ExampleHost;
import com.qualevel.scheduler.ChunkGenerationScheduler;
import com.qualevel.scheduler.ChunkPriority;
import com.qualevel.scheduler.dag.ChunkGenStatus;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1923;
import net.minecraft.class_2806;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The governor bridge reports the running scheduler and the generated chunks. */
class GovernorBridgeTest {

    @Test
    void reportsQueueBudgetAndThroughput(@TempDir Path configDir) throws Exception {
        FabricLoader.getInstance().setConfigDir(configDir);
        ExampleHost host = ExampleHost.start();
        AtlasMod mod = AtlasMod.getInstance();
        AtlasGovernorBridge bridge = mod.getGovernorBridge();
        ChunkGenerationScheduler scheduler = mod.getScheduler();

        // Before the first tick nothing drains the background queue.
        scheduler.submit(new class_1923(0, 0), class_2806.field_12803, ChunkPriority.BACKGROUND, () -> {});
        // The single BACKGROUND submit appears only in the third field of QueueStatus; the first
        // two stay zero.
        assertEquals(new QueueStatus(0, 0, 1), bridge.getQueueStatus());

        // Blocking on the returned future for up to ten seconds guarantees one generated chunk
        // before the ticks that sample throughput.
        scheduler.getDagScheduler().requestChunk(0, 0, ChunkGenStatus.NOISE, 2,
                () -> CompletableFuture.completedFuture("noise")).get(10, TimeUnit.SECONDS);
        // Throughput is sampled every 20 ticks.
        for (int i = 0; i < 20; i++) {
            host.tick();
        }
        // After the 20 ticks the bridge reports exactly the value the scheduler holds as its own
        // background budget.
        assertEquals(scheduler.getBackgroundBudget(), bridge.getPidBackgroundBudget());
        assertTrue(bridge.getGeneratorThroughput() > 0, "throughput of the generated chunks");
        host.stop();
    }
}
