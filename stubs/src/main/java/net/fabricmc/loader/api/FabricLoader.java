// Stand-in for Fabric Loader: not the real library; a small replacement written from ATLAS's callers.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loader as the mod sees it. The host fills the loaded mod ids and may set the game and
 * config directories (defaults: "." and "./config").
 */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> loadedMods = ConcurrentHashMap.newKeySet();
    private volatile Path gameDir = Path.of(".");
    private volatile Path configDir = Path.of(".", "config");

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return loadedMods.contains(id);
    }

    /** The ids of the loaded mods, as an unmodifiable snapshot. */
    public Collection<String> getAllMods() {
        return Set.copyOf(loadedMods);
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** Created when missing, as the real loader does. */
    public Path getConfigDir() {
        try {
            return Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ── Host side ──

    /** Adds the given ids to the loaded mods. */
    public void addLoadedMods(String... ids) {
        for (String id : ids) {
            loadedMods.add(Objects.requireNonNull(id, "id"));
        }
    }

    /** Replaces the loaded mods with the given ids. */
    public void setLoadedMods(Collection<String> ids) {
        loadedMods.clear();
        ids.forEach(id -> loadedMods.add(Objects.requireNonNull(id, "id")));
    }

    public void setGameDir(Path dir) {
        gameDir = Objects.requireNonNull(dir, "dir");
    }

    public void setConfigDir(Path dir) {
        configDir = Objects.requireNonNull(dir, "dir");
    }
}
