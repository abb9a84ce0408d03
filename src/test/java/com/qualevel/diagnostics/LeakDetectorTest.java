/*
 * Covers the leak detector in two ways. The first goes through /atlas leaks on a running host,
 * before and after one evaluation. The second calls the detector directly, with a supplier
 * reporting off-heap use one byte over a gibibyte. That detector is built by the test itself and
 * shut down at the end.
 */
package com.qualevel.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualevel.core.AtlasMod;
import com.qualevel.host.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /atlas leaks, and the off-heap check of the detector. */
class LeakDetectorTest {

    @Test
    void leaksReportsTheLastEvaluation(@TempDir Path configDir) throws Exception {
        FabricLoader.getInstance().setConfigDir(configDir);
        ExampleHost host = ExampleHost.start();
        // Before evaluateState has ever run, the command reports that nothing has been evaluated.
        assertEquals(List.of("§b[Atlas] §fLeak Detector: §7Not evaluated yet"), host.execute("atlas leaks", 4));

        AtlasMod.getInstance().getLeakDetector().evaluateState();
        // One evaluation on the host's own detector finds no active leaks.
        assertEquals(List.of("§b[Atlas] §fLeak Detector: §aNo Active Leaks"), host.execute("atlas leaks", 4));
        host.stop();
    }

    @Test
    void offHeapAboveOneGigabyteTrips() {
        // The supplier reports 1024 * 1024 * 1024 + 1 = 1,073,741,825 bytes, one byte past one
        // gibibyte.
        LeakDetector detector = new LeakDetector(() -> 1024L * 1024 * 1024 + 1);
        detector.evaluateState();
        assertEquals(List.of("NATIVE_ARENA_EXHAUSTION"), detector.getLastTripped());
        detector.shutdown();
    }
}
