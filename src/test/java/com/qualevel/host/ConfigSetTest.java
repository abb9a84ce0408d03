/*
 * Drives /atlasconfig set through the host and checks that a new TPSController's next step uses
 * the new proportional gain. It also checks that a value above the allowed maximum is refused and
 * leaves the gain unchanged. The same controller is stepped twice, so the second result includes
 * the integral built up by the first.
 */
package com.qualevel.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.config.AtlasConfig;
import com.qualevel.control.TPSController;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /atlasconfig set pidGainP through the host's dispatcher reaches the TPS PID's next step. */
class ConfigSetTest {

    @Test
    void setPidGainPChangesNextStepAndRefusesOutOfRange(@TempDir Path configDir) throws Exception {
        FabricLoader.getInstance().setConfigDir(configDir);
        ExampleHost host = ExampleHost.start();
        // The controller is built before the set command, yet its second step shows the new gain,
        // so the gain is read when it steps.
        TPSController pid = new TPSController();
        // Default gains 0.5, 0.05, 0.1 at TPS 15: 1 - 0.05 * 3.25.
        assertEquals(0.8375, pid.computeBudgetMultiplier(15), 1e-9);

        List<String> lines = host.execute("atlasconfig set pidGainP 2.0", 4);
        assertTrue(lines.get(0).contains("Set pidGainP to 2.0"), lines.toString());
        // Error 5, integral 10, derivative 0: 1 - 0.05 * (2.0 * 5 + 0.05 * 10) (0.85 with kp 0.5).
        assertEquals(0.475, pid.computeBudgetMultiplier(15), 1e-9);

        lines = host.execute("atlasconfig set pidGainP 5.5", 4);
        // 5.5 is above the 5.0 limit, so the command is refused and pidGainP keeps the 2.0 set
        // before.
        assertTrue(lines.get(0).startsWith("Number must not be more than 5.0"), lines.toString());
        assertEquals(2.0, AtlasConfig.get().pidGainP);
        host.stop();
    }
}
