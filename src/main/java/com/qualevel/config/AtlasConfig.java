package com.qualevel.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Canonical configuration singleton for the Atlas engine.
 *
 * <p>Code throughout Atlas reads configuration via {@link #get()} rather than caching fields
 * locally.</p>
 *
 * <p>Hot reloading is supported: {@link ConfigFileWatcher} detects changes on disk and calls
 * {@link #swap(AtlasConfig)} to atomically replace the instance. Consumers observe the new
 * configuration on their next read.</p>
 */
public final class AtlasConfig {

    /**
     * Starts with a default-built instance, so get() has a value before any swap. swap stores its
     * argument as given, so get() returns null only if null was swapped in.
     */
    private static final AtomicReference<AtlasConfig> INSTANCE = new AtomicReference<>(new AtlasConfig());

    /**
     * Returns the current configuration instance. The instance is never {@code null} and is safe
     * to cache for the duration of a single operation, though callers may observe hot reloads if
     * they call this method again later.
     *
     * @return the current {@link AtlasConfig}
     */
    public static AtlasConfig get() {
        // Take one instance per operation and read every field from it. Otherwise a swap between
        // two reads can mix values from two configurations.
        return INSTANCE.get();
    }

    /**
     * Triggers a static load of this configuration class.
     * Calling this forces the JVM to execute the static field initializers.
     */
    public static void init() {
    }

    /**
     * Resolves the target thread count from the number of available processors.
     *
     * @return computed thread count
     */
    public int resolvedThreadCount() {
        // Read on every call rather than cached, so a change in the processor count the JVM
        // reports is picked up.
        int logicalCores = Runtime.getRuntime().availableProcessors();
        // With four or fewer cores one is left free, with a floor of two: 1 or 2 or 3 cores give 2
        // threads, 4 gives 3. Above four every core is used, so 5 gives 5 and 8 gives 8.
        if (logicalCores <= 4) {
            return Math.max(2, logicalCores - 1);
        }
        return logicalCores;
    }

    /**
     * Returns the current configuration singleton.
     *
     * @return the current {@link AtlasConfig}
     */
    public static AtlasConfig defaults() {
        // Returns the live instance, not a fresh default one. After a hot reload this is the
        // swapped-in config, not the built-in values.
        return get();
    }

    /**
     * Quick check used by callers to determine whether Atlas is active.
     *
     * @return {@code true} if Atlas is enabled
     */
    public static boolean isEnabled() {
        // Looks up the current instance on every call, so a swap changes the answer on the next
        // call.
        return get().enabled;
    }

    /**
     * Atomically replaces the active configuration. Used by the file watcher during hot reloads.
     *
     * @param newConfig the new configuration instance
     */
    public static void swap(AtlasConfig newConfig) {
        // A plain set, not compare-and-set: with concurrent swaps the last one wins. Readers that
        // already hold the old instance keep using it.
        INSTANCE.set(newConfig);
    }

    /**
     * The config file: atlas.properties in the loader's config directory.
     */
    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("atlas.properties");
    }

    /**
     * Reads the file (java.util.Properties, keys named as the fields) and swaps in an instance built
     * by the eight-argument constructor: HOT and WARM values from the file, COLD ones too when
     * {@code cold} is set (at start, when nothing runs yet), otherwise kept from the current
     * instance, as is every value whose key is absent. A missing file or a value that does not
     * parse throws before the swap, so the current config stays in place.
     *
     * @param file the properties file
     * @param cold whether COLD values are read from the file
     * @throws IOException if the file cannot be read
     */
    public static void load(Path file, boolean cold) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            p.load(in);
        }
        AtlasConfig c = get();
        swap(new AtlasConfig(
            Double.parseDouble(p.getProperty("pidGainP", "" + c.pidGainP)),
            Double.parseDouble(p.getProperty("pidGainI", "" + c.pidGainI)),
            Double.parseDouble(p.getProperty("pidGainD", "" + c.pidGainD)),
            Integer.parseInt(p.getProperty("maxLocalQueueDepth", "" + c.maxLocalQueueDepth)),
            bool(p, "enableHysteresisPrediction", c.enableHysteresisPrediction),
            cold ? bool(p, "useAarfFormat", c.useAarfFormat) : c.useAarfFormat,
            cold ? bool(p, "enableNumaPinning", c.enableNumaPinning) : c.enableNumaPinning,
            cold ? bool(p, "enableNetworkCompression", c.enableNetworkCompression) : c.enableNetworkCompression));
    }

    /**
     * Boolean.parseBoolean takes any text as false, so only "true" and "false" are accepted here.
     */
    private static boolean bool(Properties p, String key, boolean current) {
        String value = p.getProperty(key, "" + current);
        if (!value.equals("true") && !value.equals("false")) {
            throw new IllegalArgumentException(key + " is not true or false: " + value);
        }
        return value.equals("true");
    }

    // --- Control loop parameters ---

    /**
     * Proportional gain for the TPS PID controller.
     */
    @ReloadCategory(ReloadCategory.Type.HOT)
    public double pidGainP = 0.5;

    /**
     * Integral gain for the TPS PID controller.
     */
    @ReloadCategory(ReloadCategory.Type.HOT)
    public double pidGainI = 0.05;

    /**
     * Derivative gain for the TPS PID controller.
     */
    @ReloadCategory(ReloadCategory.Type.HOT)
    public double pidGainD = 0.1;

    // Additional PID gain fields
    public double pidKp = 0.5;
    /**
     * These three are separate fields from pidGainP/I/D. They have no reload category and the
     * public constructor does not set them.
     */
    public double pidKi = 0.05;
    public double pidKd = 0.1;

    /**
     * Target MSPT (milliseconds per tick) when paused in the background.
     */
    public double msptPauseBackground = 48.0;

    /**
     * Target MSPT under normal operation.
     */
    public double msptPauseNormal = 50.0;

    /**
     * Number of ticks between policy engine runs.
     */
    public int policyIntervalTicks = 20;

    /**
     * Maximum concurrent background world generation tasks.
     */
    public int maxBackgroundTasks = 512;

    /**
     * Off-heap memory budget in megabytes.
     */
    public int offHeapBudgetMb = 2048;

    /**
     * Heap usage fraction above which emergency cleanup triggers.
     */
    public double emergencyHeapThreshold = 0.95;

    /**
     * Memory pressure critical threshold (fraction).
     */
    public double memoryPressureCriticalThreshold = 0.9;

    /**
     * Memory pressure high threshold (fraction).
     */
    public double memoryPressureHighThreshold = 0.8;

    /**
     * Maximum depth of per-worker local queues.
     */
    @ReloadCategory(ReloadCategory.Type.WARM)
    public int maxLocalQueueDepth = 128;

    /**
     * Enables movement prediction to pre-load chunks ahead of the player.
     */
    @ReloadCategory(ReloadCategory.Type.HOT)
    public boolean enableHysteresisPrediction = true;

    /**
     * Number of ticks to project predicted player positions ahead.
     */
    public int predictionTicksAhead = 20;

    /**
     * Radius in chunks of the hot tier around the player.
     */
    public int hotRadius = 2;

    /**
     * Radius in chunks of the warm tier around the player.
     */
    public int warmRadius = 4;

    /**
     * Prediction preload radius for hysteresis prediction.
     */
    public int predictionPreloadRadius = 2;

    /**
     * Enables the AARF format.
     */
    @ReloadCategory(ReloadCategory.Type.COLD)
    public boolean useAarfFormat = true;

    /**
     * Enables NUMA-aware allocation and thread pinning.
     */
    @ReloadCategory(ReloadCategory.Type.COLD)
    public boolean enableNumaPinning = true;

    /**
     * Enables compressed chunk payloads over the network.
     */
    @ReloadCategory(ReloadCategory.Type.COLD)
    public boolean enableNetworkCompression = true;

    // --- Lifecycle and I/O parameters ---

    /**
     * Master toggle for the Atlas engine.
     */
    public boolean enabled = true;

    /**
     * Number of chunk entries that must be staged before a flush to disk.
     */
    public int flushThreshold = 512;

    /**
     * Maximum number of write commands the I/O backend may queue.
     */
    public int writeQueueLimit = 2000;

    /**
     * I/O backend identifier ({@code NIO2} by default).
     */
    public String asyncBackend = "NIO2";

    /**
     * Number of I/O threads allocated to the persistence layer.
     */
    public int ioThreads = 2;

    // --- VaporChunk and background generation ---

    /**
     * Enables the VaporChunk generator.
     */
    public boolean vaporEnabled = true;

    /**
     * Enables background generation tasks.
     */
    public boolean enableBackgroundGeneration = true;

    /**
     * TPS threshold for background generation.
     */
    public int backgroundGenTpsThreshold = 15;

    // --- Lighting ---

    /**
     * Milliseconds to wait for the lighting lock.
     */
    public int lightLockTimeoutMs = 1000;

    /**
     * Enables parallel lighting.
     */
    public boolean enableParallelLighting = true;

    // --- Chunk staging ---

    /**
     * Enables parallel terrain generation.
     */
    public boolean enableParallelTerrain = true;

    /**
     * Enables Jigsaw culling.
     */
    public boolean enableJigsawCulling = true;

    /**
     * Enables the structure palette.
     */
    public boolean enableStructurePalette = true;

    /**
     * Enables direct writes to paletted containers.
     */
    public boolean directPaletteWrites = true;

    /**
     * Enables SIMD-accelerated operations.
     */
    public boolean enableSimd = true;

    /**
     * Private, so outside this class every instance is built by the eight-argument constructor.
     */
    private AtlasConfig() {
    }

    /**
     * Creates a configuration instance with the given reloadable settings; all other fields keep
     * their defaults.
     *
     * @param pidGainP                P gain for the TPS controller
     * @param pidGainI                I gain for the TPS controller
     * @param pidGainD                D gain for the TPS controller
     * @param maxLocalQueueDepth      maximum depth of each worker's local queue
     * @param enableHysteresisPrediction enables movement prediction
     * @param useAarfFormat           enables the AARF format
     * @param enableNumaPinning       enables NUMA-aware allocation and thread pinning
     * @param enableNetworkCompression enables network payload compression
     */
    public AtlasConfig(double pidGainP,
                       double pidGainI,
                       double pidGainD,
                       int maxLocalQueueDepth,
                       boolean enableHysteresisPrediction,
                       boolean useAarfFormat,
                       boolean enableNumaPinning,
                       boolean enableNetworkCompression) {
        // Only these eight fields take the arguments; all others keep their initializer values.
        // Swapping in an instance built here therefore returns every other field to its default,
        // whatever the previous instance held.
        this.pidGainP = pidGainP;
        this.pidGainI = pidGainI;
        this.pidGainD = pidGainD;
        this.maxLocalQueueDepth = maxLocalQueueDepth;
        this.enableHysteresisPrediction = enableHysteresisPrediction;
        this.useAarfFormat = useAarfFormat;
        this.enableNumaPinning = enableNumaPinning;
        this.enableNetworkCompression = enableNetworkCompression;
    }
}
