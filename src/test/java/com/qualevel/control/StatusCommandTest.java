/*
 * Submits one scheduler task and completes a BIOMES request through the scheduler's DAG. It then
 * runs /atlas status at permission level 4 until three lines come back. The two entries may appear
 * at different moments, so the command is reissued every 10 ms before anything is asserted.
 */
package com.qualevel.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.core.AtlasMod;
import com.qualevel.host.ExampleHost;
import com.qualevel.scheduler.ChunkGenerationScheduler;
import com.qualevel.scheduler.ChunkPriority;
import com.qualevel.scheduler.dag.ChunkGenStatus;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1923;
import net.minecraft.class_2806;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /atlas status lists the statuses that the scheduler's tasks and the DAG's nodes generated. */
class StatusCommandTest {

    @Test
    void listsGeneratedStatusesWithTheirDuration(@TempDir Path configDir) throws Exception {
        FabricLoader.getInstance().setConfigDir(configDir);
        ExampleHost host = ExampleHost.start();
        ChunkGenerationScheduler scheduler = AtlasMod.getInstance().getScheduler();

        scheduler.submit(new class_1923(0, 0), class_2806.field_12795, ChunkPriority.NORMAL, () -> {});
        scheduler.getDagScheduler().requestChunk(0, 0, ChunkGenStatus.BIOMES, 2,
                () -> CompletableFuture.completedFuture("biomes")).get(10, TimeUnit.SECONDS);
        List<String> lines = host.execute("atlas status", 4);
        // Polls for up to 100 rounds of 10 ms; if the count never reaches three, the assertion
        // below prints the lines it got.
        for (int i = 0; i < 100 && lines.size() < 3; i++) {
            Thread.sleep(10);
            lines = host.execute("atlas status", 4);
        }

        // Three lines means one other line plus the two status entries matched below.
        assertEquals(3, lines.size(), lines.toString());
        // Each status line is indented two spaces and ends with a duration with two decimals; the
        // pattern accepts a dot or a comma as the separator.
        assertTrue(lines.stream().anyMatch(l -> l.matches("  features: \\d+[.,]\\d\\dms")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.matches("  biomes: \\d+[.,]\\d\\dms")), lines.toString());
        host.stop();
    }
}
