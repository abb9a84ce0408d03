/*
 * Shares one started host across its tests and adds an end-of-tick listener that sleeps 60 ms. The
 * twenty warm-up ticks therefore run slow, and the TPS, the metrics and the PID all hold
 * non-default values. Each test builds the expected command output from the live getters of the
 * objects the command reads, so the wiring and formatting are checked rather than particular
 * numbers. Commands run at level 4, except in the last test, which checks that level 2 is refused.
 */
package com.qualevel.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.config.AtlasConfig;
import com.qualevel.control.MetricsCollector;
import com.qualevel.control.PolicyEngine;
import com.qualevel.control.TPSController;
import com.qualevel.core.AtlasMod;
import com.qualevel.memory.HOCSArenaManager;
import com.qualevel.memory.MemoryPressureService;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /atlas metrics, budget, hocs and pid through the dispatcher that AtlasMod filled via the host. */
class HostCommandsTest {

    @TempDir
    static Path configDir;
    static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        FabricLoader.getInstance().setConfigDir(configDir);
        host = ExampleHost.start();
        // The rest of the server takes 60 ms a tick, so TPS is below 20 and the PID has state.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                // Rethrown unchecked because the tick callback cannot throw the checked
                // InterruptedException.
                throw new RuntimeException(e);
            }
        });
        // Twenty slow ticks give the metrics and the policy's PID steps to record before any test
        // runs.
        for (int i = 0; i < 20; i++) {
            host.tick();
        }
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void metricsShowLiveFigures() {
        MetricsCollector m = AtlasMod.getInstance().getMetrics();
        // Expected lines use the collector's own getters, and off-heap bytes are shown in whole
        // megabytes by integer division: for example, 5,500,000 bytes shows as 5 MB.
        assertEquals(List.of(
                String.format("[ATLAS] TPS: %.1f | MSPT: %.1fms | Heap: %.1f%%",
                        m.getCurrentTPS(), m.getCurrentMSPT(), m.getHeapUsagePercent()),
                String.format("[ATLAS] Off-heap: %d MB | Gen queue: %d | IO queue: %d",
                        m.getOffHeapAllocatedBytes() / (1024L * 1024L), m.getGenerationQueueDepth(), m.getIOQueueDepth()),
                String.format("[ATLAS] Throughput: %.1f chunks/s | Total generated: %d",
                        m.getGenerationThroughput(), m.getTotalChunksGenerated())),
                host.execute("atlas metrics", 4));
        // With 60 ms added to each tick, a tick takes longer than the 50 ms of 20 TPS, so the
        // recorded TPS must drop below 20.
        assertTrue(m.getCurrentTPS() < 20.0, "slow ticks recorded");
    }

    @Test
    void budgetTwiceShowsTheEvaluatedBudgetWithoutSteppingThePid() {
        AtlasMod mod = AtlasMod.getInstance();
        PolicyEngine policy = mod.getPolicyEngine();
        TPSController tps = mod.getTpsController();
        // The PID's state is captured before the commands, so any step they took would show up as
        // a change below.
        double integral = tps.getIntegral();
        double lastError = tps.getLastError();

        List<String> first = host.execute("atlas budget", 4);
        // Two runs give identical output only if the command reads the current budget without
        // stepping the PID.
        assertEquals(first, host.execute("atlas budget", 4));
        assertEquals(List.of(String.format("[ATLAS] Budget multiplier: %.2f | Compression: %s",
                policy.getCurrentBudget(), policy.getPreferredCompression().name())), first);
        // A non-zero integral shows the warm-up ticks did step the PID, so the unchanged values
        // that follow are meaningful.
        assertTrue(integral != 0.0, "the policy has stepped the PID");
        assertEquals(integral, tps.getIntegral());
        assertEquals(lastError, tps.getLastError());
    }

    @Test
    void hocsAndPidShowLiveValues() {
        AtlasMod mod = AtlasMod.getInstance();
        HOCSArenaManager hocs = mod.getHocsManager();
        // Allocating one chunk gives the HOCS manager non-empty totals for the command to report.
        hocs.allocateChunk(1, 2, 100);
        // The expected list has one element containing a newline, so the command sends both lines
        // as a single message.
        assertEquals(List.of(String.format("§b[Atlas] §fHOCS Memory State: §a%s\n§7Total Allocated: %d bytes | Regions: %d | Hot radius: %d | Warm radius: %d",
                MemoryPressureService.getPressure(), hocs.totalAllocatedBytes(), hocs.activeRegionCount(),
                hocs.getHotRadius(), hocs.getWarmRadius())), host.execute("atlas hocs", 4));

        AtlasConfig config = AtlasConfig.get();
        TPSController tps = mod.getTpsController();
        // The state word comes from the scheduler's PID controller, the gains from AtlasConfig,
        // and the integral and last error from the TPS controller.
        assertEquals(List.of(String.format("§b[Atlas] §fPID Auto-Tuner: §a%s\n§7TPS PID Kp: %.3f, Ki: %.3f, Kd: %.3f | Integral: %.3f | Last error: %.3f",
                mod.getScheduler().getPidController().isTuning() ? "Tuning" : "SteadyState",
                config.pidGainP, config.pidGainI, config.pidGainD, tps.getIntegral(), tps.getLastError())),
                host.execute("atlas pid", 4));
    }

    @Test
    void sourceBelowLevelThreeIsRefused() {
        // Level 2 is below what the atlas root requires, so the dispatcher refuses at the first
        // word and names it.
        assertEquals(List.of("Not permitted: 'atlas' in 'atlas budget'"), host.execute("atlas budget", 2));
    }
}
