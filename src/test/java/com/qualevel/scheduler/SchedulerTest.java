/*
 * Holds three independent scheduler checks: AdaptiveThrottleController tuning from an oscillating
 * tick time and then stepping with the period it measured, PredictivePrefetcher queuing background
 * work for a flying player, and AtlasThreadPool reporting an exception from submitted work on
 * standard error.
 */
package com.qualevel.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.config.AtlasConfig;
import com.qualevel.control.PlayerMovementPredictor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** The throttle's auto-tuning, movement prefetch, and failed work in the generation pool. */
class SchedulerTest {

    @Test
    void tuningMeasuresTheOscillationPeriod() {
        AtlasConfig.get().maxBackgroundTasks = 512;
        AdaptiveThrottleController controller = new AdaptiveThrottleController(45.0);
        // The tick time swings 0.125 ms around the target every 4 updates, a period of 8.
        for (int i = 0; i < 25; i++) {
            // (i / 4) % 2 flips every four updates, so updates 0 to 3 are high, 4 to 7 low, 8 to
            // 11 high, and 25 updates give just over three full periods.
            controller.update((i / 4) % 2 == 0 ? 45.125 : 44.875);
        }
        assertFalse(controller.isTuning());

        // With a steady error only the integral term moves the allowance:
        // Ki = 1.2 * Ku / Tu, so 0.125 * Ki * 8 rounds to 2 tasks for Tu = 8.
        controller.update(45.125);
        int before = controller.update(45.125);
        assertEquals(before - 2, controller.update(45.125));
    }

    @Test
    void elytraFlightPrefetchesTenSeconds() throws Exception {
        AtlasThreadPoolManager poolManager = new AtlasThreadPoolManager(AtlasConfig.get());
        ChunkGenerationScheduler scheduler = new ChunkGenerationScheduler(poolManager,
                ChunkTaskGraph.build(), new DynamicThrottle(), new AdaptiveThrottleController(45.0));
        class_3222 player = new class_3222(UUID.randomUUID(), "flyer");
        player.method_5814(0, 100, 0);
        PlayerMovementPredictor predictor = new PlayerMovementPredictor();
        predictor.update(0, 0);

        // With the third argument true, the prefetcher must queue exactly ten background tasks;
        // the scheduler is new, so the queue holds nothing else.
        new PredictivePrefetcher(scheduler).prefetchForPlayer(player, predictor, true);
        assertEquals(10, scheduler.getQueueStatus().backgroundDepth());
        scheduler.shutdown();
        poolManager.shutdown();
    }

    @Test
    void failedRunnableIsReportedByThePool() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush sends each write to the buffer at once, so the polling below can see the
        // message while the pool thread runs.
        System.setErr(new PrintStream(captured, true));
        try {
            AtlasThreadPool pool = new AtlasThreadPool(2);
            pool.submit(() -> { throw new IllegalStateException("pool work failed"); });
            pool.shutdown();
            // Waits up to 100 times 10 ms, about one second, for the exception's own message; the
            // assertion then looks for the pool's report line.
            for (int i = 0; i < 100 && !captured.toString().contains("pool work failed"); i++) {
                Thread.sleep(10);
            }
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Uncaught exception in generation thread"), captured.toString());
    }
}
