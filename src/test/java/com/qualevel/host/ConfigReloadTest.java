/*
 * Starts one host for the whole class, with atlas.properties written before start. It then changes
 * the file in two ways: rewriting it in place, which the watcher picks up, and replacing it by a
 * move followed by /atlasconfig reload. The tests share the host and the static config, so a value
 * one test applies stays for the others. The reload test only writes keys that the other tests do
 * not assert.
 */
package com.qualevel.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.config.AtlasConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** atlas.properties read at start, by the watcher and by /atlasconfig reload. */
class ConfigReloadTest {

    @TempDir
    static Path dir;
    static Path file;
    static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        FabricLoader.getInstance().setConfigDir(dir.resolve("config"));
        file = FabricLoader.getInstance().getConfigDir().resolve("atlas.properties");
        // Written before start so the first load already sees useAarfFormat=false, which the start
        // test checks.
        Files.writeString(file, "useAarfFormat=false\n");
        host = ExampleHost.start();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Written whole beside the file and moved in: the watcher sees no MODIFY, only the command acts. */
    private static List<String> reloadWith(String properties) throws Exception {
        Path next = Files.writeString(dir.resolve("next.properties"), properties);
        // REPLACE_EXISTING is needed because atlas.properties exists from start.
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING);
        return host.execute("atlasconfig reload", 4);
    }

    @Test
    void startAppliesColdKeys() {
        assertFalse(AtlasConfig.get().useAarfFormat);
    }

    @Test
    void watcherAppliesHotKeyNotColdKey() throws Exception {
        // Written again on each round, as the watcher may not be registered yet on the first one.
        for (int i = 0; i < 50 && AtlasConfig.get().pidGainP != 1.5; i++) {
            // enableNumaPinning is a cold key, so the watcher leaves it true even though the file
            // sets false, while the hot pidGainP takes 1.5.
            Files.writeString(file, "pidGainP=1.5\nenableNumaPinning=false\n");
            Thread.sleep(100);
        }
        assertEquals(1.5, AtlasConfig.get().pidGainP);
        assertTrue(AtlasConfig.get().enableNumaPinning);
    }

    @Test
    void reloadCommandAppliesFileAndKeepsConfigOnBadValue() throws Exception {
        List<String> lines = reloadWith("maxLocalQueueDepth=64\n");
        // On success the first output line reports a forced reload.
        assertTrue(lines.get(0).contains("force-reloaded"), lines.toString());
        assertEquals(64, AtlasConfig.get().maxLocalQueueDepth);

        AtlasConfig before = AtlasConfig.get();
        // The unparseable pidGainD fails the whole reload, so the valid maxLocalQueueDepth=32 is
        // not applied either.
        lines = reloadWith("maxLocalQueueDepth=32\npidGainD=fast\n");
        assertTrue(lines.get(0).contains("Config not reloaded"), lines.toString());
        // assertSame checks identity, so even an equal replacement object would fail here.
        assertSame(before, AtlasConfig.get());
    }
}
