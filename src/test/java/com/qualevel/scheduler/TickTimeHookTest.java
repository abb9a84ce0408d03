/*
 * Starts the example host with a temporary config directory, takes the DynamicThrottle of
 * AtlasMod's scheduler and feeds it tick durations in nanoseconds, checking which priorities it
 * still accepts after each one.
 */
package com.qualevel.scheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.core.AtlasMod;
import com.qualevel.host.ExampleHost;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tick times that MinecraftServerMixin hands to the scheduler's throttle gate its tasks. */
class TickTimeHookTest {

    @Test
    void slowTicksHoldBackNormalAndBackgroundWork(@TempDir Path configDir) throws Exception {
        FabricLoader.getInstance().setConfigDir(configDir);
        ExampleHost host = ExampleHost.start();
        DynamicThrottle throttle = AtlasMod.getInstance().getScheduler().getThrottle();

        // 10 ms is far below both pauses, so normal and idle work are accepted.
        throttle.recordTickDuration(10_000_000L);
        assertTrue(throttle.shouldAcceptTask(ChunkPriority.NORMAL));
        assertTrue(throttle.shouldAcceptTask(ChunkPriority.IDLE));

        // 49 ms: over the 48 ms background pause, under the 50 ms normal one.
        throttle.recordTickDuration(49_000_000L);
        assertTrue(throttle.shouldAcceptTask(ChunkPriority.NORMAL));
        assertFalse(throttle.shouldAcceptTask(ChunkPriority.BACKGROUND));

        // 80 ms is over the 50 ms pause too, so NORMAL is refused while HIGH still passes.
        throttle.recordTickDuration(80_000_000L);
        assertFalse(throttle.shouldAcceptTask(ChunkPriority.NORMAL));
        assertTrue(throttle.shouldAcceptTask(ChunkPriority.HIGH));
        host.stop();
    }
}
