package com.qualevel.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.api.BufferProvider;
import com.qualevel.core.AtlasMod;
import com.qualevel.io.NbtStreamWriter;

import java.nio.ByteBuffer;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, ticks, stop and the memory bridge through the host path: entrypoints from fabric.mod.json, events fired by the host. */
class HostStartTest {

    @Test
    void startsTicksAndStops(@TempDir Path configDir) throws Exception {
        FabricLoader.getInstance().setConfigDir(configDir);
        ExampleHost host = ExampleHost.start();
        assertTrue(AtlasMod.isInitialized());

        List<String> metricsLines = host.execute("atlas metrics", 4);
        assertEquals(3, metricsLines.size(), metricsLines.toString());
        assertTrue(metricsLines.get(0).startsWith("[ATLAS] TPS:"), metricsLines.get(0));

        for (int i = 0; i < 40; i++) {
            host.tick();
        }
        AtlasMod mod = AtlasMod.getInstance();
        assertTrue(mod.getMetrics().getCurrentMSPT() > 0, "MSPT recorded");
        assertTrue(mod.getMetrics().getCurrentTPS() > 0, "TPS recorded");
        // The player travels a block a tick, so prediction has queued chunks ahead of it.
        assertTrue(mod.getMetrics().getGenerationQueueDepth() > 0, "prediction queued chunks");

        // The memory bridge sets the serialization buffer provider; null is refused.
        BufferProvider provider = ByteBuffer::allocateDirect;
        mod.getMemoryBridge().setSerializationBufferProvider(provider);
        assertSame(provider, NbtStreamWriter.getBufferProvider());
        assertThrows(IllegalArgumentException.class, () -> mod.getMemoryBridge().setSerializationBufferProvider(null));

        host.stop();
        assertFalse(AtlasMod.isInitialized());
    }
}
