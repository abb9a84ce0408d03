package com.qualevel.scheduler.dag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualevel.core.AtlasMod;
import com.qualevel.host.ExampleHost;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Requests as ChunkMapMixin and ServerChunkCacheMixin hand them to the scheduler AtlasMod built. */
class ChunkRequestTest {

    @Test
    void everyRequestCompletesWithTheVanillaResult(@TempDir Path configDir) throws Exception {
        FabricLoader.getInstance().setConfigDir(configDir);
        ExampleHost host = ExampleHost.start();
        ChunkDAGScheduler dag = AtlasMod.getInstance().getScheduler().getDagScheduler();

        // A fresh BIOMES request waits on about 580 prerequisite nodes.
        assertEquals("biomes", dag.requestChunk(0, 0, ChunkGenStatus.BIOMES, 2,
                () -> CompletableFuture.completedFuture("biomes")).get(10, TimeUnit.SECONDS));

        // Two requests for the same chunk and status share one vanilla run.
        AtomicInteger runs = new AtomicInteger();
        CompletableFuture<String> vanilla = new CompletableFuture<>();
        CompletableFuture<String> first = dag.requestChunk(5, 5, ChunkGenStatus.NOISE, 3,
                () -> { runs.incrementAndGet(); return vanilla; });
        CompletableFuture<String> second = dag.requestChunk(5, 5, ChunkGenStatus.NOISE, 2,
                () -> { runs.incrementAndGet(); return vanilla; });
        vanilla.complete("noise");
        assertEquals("noise", first.get(10, TimeUnit.SECONDS));
        assertEquals("noise", second.get(10, TimeUnit.SECONDS));
        assertEquals(1, runs.get());

        // After EMPTY completed, its node is gone and STRUCTURE_STARTS rebuilds its prerequisite.
        dag.requestChunk(9, 9, ChunkGenStatus.EMPTY, 3, () -> CompletableFuture.completedFuture("empty"))
                .get(10, TimeUnit.SECONDS);
        assertEquals("starts", dag.requestChunk(9, 9, ChunkGenStatus.STRUCTURE_STARTS, 3,
                () -> CompletableFuture.completedFuture("starts")).get(10, TimeUnit.SECONDS));

        // A request waiting on a dependency that fails completes exceptionally.
        CompletableFuture<String> failing = new CompletableFuture<>();
        dag.requestChunk(20, 20, ChunkGenStatus.EMPTY, 3, () -> failing);
        CompletableFuture<String> afterFailure = dag.requestChunk(20, 20, ChunkGenStatus.STRUCTURE_STARTS, 3,
                () -> CompletableFuture.completedFuture("starts"));
        failing.completeExceptionally(new IllegalStateException("vanilla failed"));
        assertThrows(ExecutionException.class, () -> afterFailure.get(10, TimeUnit.SECONDS));

        // A request whose dependency completes after shutdown is cancelled rather than left open.
        CompletableFuture<String> running = new CompletableFuture<>();
        dag.requestChunk(30, 30, ChunkGenStatus.EMPTY, 3, () -> running);
        CompletableFuture<String> afterShutdown = dag.requestChunk(30, 30, ChunkGenStatus.STRUCTURE_STARTS, 3,
                () -> CompletableFuture.completedFuture("starts"));
        host.stop();
        running.complete("empty");
        assertThrows(ExecutionException.class, () -> afterShutdown.get(10, TimeUnit.SECONDS));
    }
}
