/*
 * Starts the host with one extra mod id that counts as a hard conflict. It then checks that
 * AtlasMod stays uninitialized, that its instance getter throws and that no atlas command exists.
 * A tick and a stop still run afterwards, so the host has to cope with the mod being absent.
 */
package com.qualevel.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.core.AtlasMod;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start with a hard-conflict mod loaded: nothing is registered. */
class HostConflictTest {

    @Test
    void hardConflictRegistersNothing(@TempDir Path configDir) throws Exception {
        FabricLoader.getInstance().setConfigDir(configDir);
        // The argument adds a loaded mod id; with it present the entrypoint registers nothing.
        ExampleHost host = ExampleHost.start("c2me");

        assertFalse(AtlasMod.isInitialized());
        assertThrows(IllegalStateException.class, AtlasMod::getInstance);
        assertTrue(host.execute("atlas metrics", 4).get(0).startsWith("Unknown command"),
                "no command registered");
        // A tick with nothing registered must complete without error.
        host.tick();
        host.stop();
    }
}
