package com.qualevel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.config.AtlasConfig;
import com.qualevel.core.AtlasMod;
import com.qualevel.host.ExampleHost;
import com.qualevel.io.WriteBehindBuffer;
import com.qualevel.scheduler.ChunkGenerationScheduler;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1923;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Batch mode on and off for the scheduler and the write buffer; areas go through the scheduler. */
class BatchApiTest {

    @Test
    void batchModeAndAreaGeneration(@TempDir Path configDir) throws Exception {
        FabricLoader.getInstance().setConfigDir(configDir);
        ExampleHost host = ExampleHost.start();
        AtlasMod mod = AtlasMod.getInstance();
        AtlasBatchAPI batch = mod.getBatchAPI();
        ChunkGenerationScheduler scheduler = mod.getScheduler();
        WriteBehindBuffer writeBuffer = mod.getWriteBuffer();
        // With no background budget outside batch mode, only batch mode's floor of 128 drains.
        AtlasConfig.get().maxBackgroundTasks = 0;

        batch.beginBatchGeneration();
        host.tick();
        assertEquals(128, scheduler.getBackgroundBudget());
        // 32 writes to one region: a full batch in normal mode, a quarter of one in batch mode.
        for (int i = 0; i < 32; i++) {
            writeBuffer.enqueue(new class_1923(i % 8, i / 8), new byte[1]);
        }
        assertEquals(32, writeBuffer.getPendingCount());

        CompletableFuture<Void> area = batch.generateArea(new class_1923(100, 100), 2);
        for (int i = 0; i < 200 && !area.isDone(); i++) {
            host.tick();
            Thread.sleep(5);
        }
        assertTrue(area.isDone(), "25 chunks drained");
        assertThrows(IllegalArgumentException.class, () -> batch.generateArea(new class_1923(0, 0), -1));

        batch.endBatchGeneration();
        host.tick();
        assertEquals(0, scheduler.getBackgroundBudget());
        writeBuffer.enqueue(new class_1923(0, 0), new byte[1]);
        assertEquals(0, writeBuffer.getPendingCount(), "normal batch size flushes");
        host.stop();
    }
}
