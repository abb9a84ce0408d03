package com.qualevel.config;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors the given config file for modifications and triggers the reload pipeline.
 *
 * <p>Uses {@link WatchService} on a virtual thread to detect {@code MODIFY} events on the config
 * directory. Each detected change applies a new config via {@link AtlasConfig#swap}.</p>
 */
public final class ConfigFileWatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas-ConfigManager");
    private final Path configDir;
    private final String configFile;
    private final Thread watcherThread;
    private volatile boolean running = true;

    public ConfigFileWatcher(Path configPath) {
        this.configDir = configPath.getParent();
        this.configFile = configPath.getFileName().toString();
        // The watcher starts as soon as the object is built. Virtual threads are always daemon
        // threads, so this one does not keep the JVM alive.
        this.watcherThread = Thread.ofVirtual()
            .name("Atlas-ConfigWatcher")
            .start(this::watchLoop);
    }

    private void watchLoop() {
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            // WatchService watches directories, so the parent is registered and events are
            // filtered by name below. If configPath has no parent, configDir is null and this
            // throws. The catch below logs it and the watcher ends.
            configDir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
            while (running) {
                // The one-second timeout means the running flag is checked at least once a second.
                WatchKey key = watchService.poll(1, TimeUnit.SECONDS);
                if (key == null) continue;
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    // OVERFLOW events carry no file name and are skipped.
                    if (kind == StandardWatchEventKinds.OVERFLOW) continue;
                    Path changedFile = (Path) event.context();
                    if (changedFile.getFileName().toString().equals(configFile)) {
                        LOGGER.info("[Atlas] Detected config file change. Attempting hot-reload...");
                        handleConfigModified();
                    }
                }
                // Without reset the key is not re-queued, and no further events arrive for the
                // directory.
                key.reset();
            }
        } catch (Exception e) {
            // After shutdown the exception is the interrupt that stopped the watcher, not a fault.
            if (running) LOGGER.error("Failed to monitor Atlas configuration directory", e);
        }
    }

    private void handleConfigModified() {
        try {
            AtlasConfig.load(configDir.resolve(configFile), false);

            AtlasConfigReloadEvent event = new AtlasConfigReloadEvent();
            event.commit();

            LOGGER.info("[Atlas] Hot-reload successful. Config parameters updated.");
        } catch (Exception e) {
            LOGGER.error("[Atlas] Failed to parse updated config. Retaining previous safe configuration.", e);
        }
    }

    public void shutdown() {
        this.running = false;
        // The interrupt wakes a blocked poll. The InterruptedException it throws lands in
        // watchLoop's catch, which logs nothing once running is false.
        this.watcherThread.interrupt();
    }
}
