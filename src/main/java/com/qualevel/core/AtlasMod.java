/*
 * Boots the mod when the loader calls onInitialize: it loads the config, stops early on a hard mod
 * conflict, then builds the subsystems in the order 0, 1, 3, 4 and then the bridges. That order is
 * required because later layers take objects built earlier: the write buffer is hooked to the
 * batch manager, the policy engine uses the thread pools and the HOCS manager, and the governor
 * bridge uses the scheduler and metrics. After that it registers an end-of-tick hook, a stopping
 * hook that calls shutdown, and the commands. The static instance is published last, and the
 * getters expose each subsystem.
 */
package com.qualevel.core;

import com.qualevel.api.AtlasBatchAPI;
import com.qualevel.api.AtlasGovernorBridge;
import com.qualevel.api.AtlasMemoryBridge;
import com.qualevel.bridge.AtlasGovernorBridgeImpl;
import com.qualevel.bridge.ScalableLuxBridge;
import com.qualevel.bridge.VaporMemoryBridgeImpl;
import com.qualevel.compat.ConflictDetector;
import com.qualevel.config.AtlasConfig;
import com.qualevel.config.ConfigFileWatcher;
import com.qualevel.control.AtlasCommand;
import com.qualevel.control.MetricsCollector;
import com.qualevel.control.PolicyEngine;
import com.qualevel.control.TPSController;
import com.qualevel.control.commands.AtlasConfigCommand;
import com.qualevel.control.commands.AtlasDiagnosticsCommand;
import com.qualevel.diagnostics.LeakDetector;
import com.qualevel.generation.noise.NoiseTileCache;
import com.qualevel.generation.predictive.PredictiveGenerationEngine;
import com.qualevel.io.AsyncChunkReader;
import com.qualevel.io.AsyncChunkWriter;
import com.qualevel.io.IOThreadPool;
import com.qualevel.io.NbtStreamWriter;
import com.qualevel.io.WriteBehindBuffer;
import com.qualevel.io.async.AsyncIOBackend;
import com.qualevel.io.async.AsyncIOBackendFactory;
import com.qualevel.memory.HOCSArenaManager;
import com.qualevel.memory.MemoryPressureService;
import com.qualevel.scheduler.AtlasThreadPoolManager;
import com.qualevel.scheduler.BatchModeManager;
import com.qualevel.scheduler.ChunkGenerationScheduler;
import com.qualevel.scheduler.ChunkTaskGraph;
import com.qualevel.scheduler.DynamicThrottle;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ATLAS main entrypoint. Wires the layers together.
 *
 * Layer Initialization Order:
 * 1. L0 HOCS
 * 2. L1 Scheduler
 * 3. L3 I/O
 * 4. L4 UCP
 * 5. L2 Bridges
 */
public final class AtlasMod implements ModInitializer {

    public static final String MOD_ID = "atlas";
    public static final String MOD_VERSION = "0.2.0-alpha";
    public static final Logger LOGGER = LoggerFactory.getLogger("Atlas");

    // ── Singleton ──
    private static volatile AtlasMod instance;
    /**
     * instance is set only at the end of a successful onInitialize, and initialized mirrors it
     * until shutdown clears the flag. Both are volatile so other threads see the published object.
     */
    private static volatile boolean initialized = false;

    // ── Layer 0: HOCS ──
    private HOCSArenaManager hocsManager;
    /**
     * Reads the HOCS manager's live allocation total through a method reference rather than
     * holding a snapshot.
     */
    private LeakDetector leakDetector;

    // ── Layer 1: Scheduler ──
    private AtlasThreadPoolManager poolManager;
    private ChunkTaskGraph taskGraph;
    private ChunkGenerationScheduler scheduler;
    private DynamicThrottle throttle;
    private BatchModeManager batchManager;

    // ── Layer 3: I/O ──
    private IOThreadPool ioPool;
    private WriteBehindBuffer writeBuffer;
    private AsyncChunkReader chunkReader;
    private AsyncChunkWriter chunkWriter;
    private AsyncIOBackend asyncIOBackend;

    // ── Layer 4: UCP ──
    private TPSController tpsController;
    private MetricsCollector metrics;
    private PolicyEngine policyEngine;
    private PredictiveGenerationEngine playerPredictor;

    // ── Layer 2: Bridges ──
    private AtlasGovernorBridgeImpl governorBridge;
    private VaporMemoryBridgeImpl vaporBridge;
    private ScalableLuxBridge scalableLuxBridge;

    // ── Caches ──
    private NoiseTileCache noiseCache;

    // ── Config ──
    private ConfigFileWatcher configWatcher;

    // ── Tick counter ──
    private int tickCounter = 0;

    @Override
    public void onInitialize() {
        // Every setup step runs inside one try, so any Throwable is passed to
        // IngeniumSafetySystem.reportFailure instead of propagating to the loader.
        try {
            // Load config: the whole file, COLD keys too, as nothing runs yet
            AtlasConfig.init();
            // Loads the file only if it exists; when it is missing, whatever AtlasConfig.init()
            // set up is used.
            if (Files.exists(AtlasConfig.file())) {
                AtlasConfig.load(AtlasConfig.file(), true);
            }
            // This single config object is passed to every layer initializer and to the bridges.
            AtlasConfig config = AtlasConfig.get();

            // ═══════════════════════════════════════════════
            // Conflict Detection (abort on hard conflict)
            // ═══════════════════════════════════════════════
            if (ConflictDetector.scan()) {
                LOGGER.error("Hard conflicts detected \u2014 ATLAS subsystems will NOT activate.");
                LOGGER.error("Remove conflicting mods or remove ATLAS.");
                // Returning here leaves instance null and initialized false, and no hooks or
                // commands are registered, so getInstance throws for this session.
                return;
            }

            // ═══════════════════════════════════════════════
            // Layer 0: HOCS
            // ═══════════════════════════════════════════════
            initLayer0(config);

            // ═══════════════════════════════════════════════
            // Layer 1: Scheduler
            // ═══════════════════════════════════════════════
            initLayer1(config);

            // ═══════════════════════════════════════════════
            // Layer 3: I/O
            // ═══════════════════════════════════════════════
            initLayer3(config);

            // ═══════════════════════════════════════════════
            // Layer 4: UCP
            // ═══════════════════════════════════════════════
            initLayer4(config);

            // ═══════════════════════════════════════════════
            // Layer 2: Bridges
            // ═══════════════════════════════════════════════
            initBridges(config);

            // Hot reload of the config file; shutdown stops the watcher
            configWatcher = new ConfigFileWatcher(AtlasConfig.file());

            // ═══════════════════════════════════════════════
            // Server lifecycle hooks
            // ═══════════════════════════════════════════════
            registerLifecycleHooks();

            // ═══════════════════════════════════════════════
            // Command registration
            // ═══════════════════════════════════════════════
            registerCommands();

            // Runs only after every layer, the watcher, the hooks and the commands are in place;
            // an exception before this line leaves instance null.
            instance = this;
            initialized = true;

            // Reports the generation and I/O thread counts and the HOCS hot and warm radii that
            // were actually built.
            LOGGER.info("ATLAS {} initialized. gen={}, io={}, hocs_hot={}, hocs_warm={}",
                    MOD_VERSION,
                    poolManager.baseThreadCount(),
                    ioPool.getThreadCount(),
                    hocsManager.getHotRadius(),
                    hocsManager.getWarmRadius());

        } catch (Throwable t) {
            IngeniumSafetySystem.reportFailure("AtlasMod:onInitialize", t);
        }
    }

    /**
     * Layer 0: Initialize HOCS arena manager.
     */
    private void initLayer0(AtlasConfig config) {
        // Built first because the leak detector, the tick metrics, the policy engine, the memory
        // bridge and shutdown all use this manager.
        hocsManager = new HOCSArenaManager(config);
        leakDetector = new LeakDetector(hocsManager::totalAllocatedBytes);
        LOGGER.info("Layer 0 (HOCS) ready: hot_radius={}, warm_radius={}, budget={}MB",
                config.hotRadius, config.warmRadius, config.offHeapBudgetMb);
    }

    /**
     * Layer 1: Initialize scheduler, task graph, throttle, batch manager.
     */
    private void initLayer1(AtlasConfig config) {
        // The scheduler combines the pool manager, the task graph and the throttle; the batch
        // manager wraps the scheduler, and layer 3 attaches the write buffer to it.
        poolManager = new AtlasThreadPoolManager(config);
        taskGraph = ChunkTaskGraph.build();
        throttle = new DynamicThrottle();
        scheduler = new ChunkGenerationScheduler(poolManager, taskGraph, throttle, config);
        batchManager = new BatchModeManager(scheduler);
        // The SIMD noise cache needs jdk.incubator.vector; without it, or with enableSimd off, the
        // SIMD parts stay off and getNoiseCache returns null.
        if (config.enableSimd && ModuleLayer.boot().findModule("jdk.incubator.vector").isPresent()) {
            // Created only when both conditions hold; otherwise noiseCache stays null.
            noiseCache = new NoiseTileCache();
        }

        LOGGER.info("Layer 1 (Scheduler) ready: {} statuses in task graph", taskGraph.statusCount());
    }

    /**
     * Layer 3: Initialize I/O pipeline.
     */
    private void initLayer3(AtlasConfig config) {
        // A single I/O pool is shared by the chunk writer and the chunk reader.
        ioPool = IOThreadPool.create(config);
        chunkWriter = new AsyncChunkWriter(ioPool);
        // The buffer is capped by writeQueueLimit, and its flush callback receives a region key
        // and that region's batch of writes.
        writeBuffer = new WriteBehindBuffer(config.writeQueueLimit,
                (regionKey, writes) -> {
                    // Flush callback: only logs the flushed batch
                    LOGGER.debug("Write buffer flush: {} chunks for region {}",
                            writes.size(), Long.toHexString(regionKey));
                });
        // Batch mode changes from the batch manager are forwarded to the write buffer, so
        // batchManager must already exist from layer 1.
        batchManager.setListener(writeBuffer::setBatchMode);
        chunkReader = new AsyncChunkReader(ioPool);

        // Initialize platform-specific I/O backend
        asyncIOBackend = AsyncIOBackendFactory.create(config);

        LOGGER.info("Layer 3 (I/O) ready: {} I/O threads, backend={}",
                ioPool.getThreadCount(), asyncIOBackend.name());
    }

    /**
     * Layer 4: Initialize TPS controller, metrics, policy engine.
     */
    private void initLayer4(AtlasConfig config) {
        tpsController = new TPSController();
        metrics = new MetricsCollector();
        // The scheduler receives metrics only here, after it was built in layer 1.
        scheduler.setMetrics(metrics);
        // The policy engine acts on the TPS controller, the metrics, the thread pools and the HOCS
        // arenas.
        policyEngine = new PolicyEngine(tpsController, metrics, poolManager, hocsManager);
        playerPredictor = new PredictiveGenerationEngine();

        LOGGER.info("Layer 4 (UCP) ready: PID[kp={}, ki={}, kd={}], prediction={}t ahead",
                config.pidGainP, config.pidGainI, config.pidGainD, config.predictionTicksAhead);
    }

    /**
     * Layer 2: Initialize bridge systems.
     */
    private void initBridges(AtlasConfig config) {
        // Bridges wrap objects from earlier layers, so they must be built last.
        governorBridge = new AtlasGovernorBridgeImpl(scheduler, metrics);
        vaporBridge = new VaporMemoryBridgeImpl(hocsManager);
        scalableLuxBridge = new ScalableLuxBridge();

        // Check for optional Vapor and ScalableLux integration
        FabricLoader loader = FabricLoader.getInstance();
        // Vapor support needs both the mod to be loaded and vaporEnabled in the config, while
        // ScalableLux only needs the mod to be loaded.
        if (loader.isModLoaded("vapor") && config.vaporEnabled) {
            vaporBridge.setVaporPresent(true);
        }
        if (loader.isModLoaded("scalablelux")) {
            scalableLuxBridge.setScalableLuxPresent(true);
        }

        LOGGER.info("Bridges initialized: vapor={}, scalablelux={}",
                vaporBridge.isVaporPresent(), scalableLuxBridge.isScalableLuxPresent());
    }

    /**
     * Register ATLAS commands.
     */
    private void registerCommands() {
        // Each time command registration fires, the callback builds a new AtlasCommand from the
        // current metrics and policy engine.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // AtlasDiagnosticsCommand goes before AtlasCommand: both build "atlas", and the merged
            // node keeps the first requirement (level 3) while AtlasCommand's "status" replaces
            // the diagnostics one.
            AtlasDiagnosticsCommand.register(dispatcher);
            AtlasCommand command = new AtlasCommand(metrics, policyEngine);
            command.register(dispatcher);
            AtlasConfigCommand.register(dispatcher);
        });
    }

    /**
     * Register server lifecycle hooks.
     */
    private void registerLifecycleHooks() {
        // Server tick: drive the scheduler
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Per tick, the scheduler runs first, then prediction, then write flushing and
            // metrics, and policy evaluation runs last so it sees this tick's recorded values.
            IngeniumSafetySystem.guard("AtlasMod:serverTick", () -> {
                long tickStart = System.nanoTime();

                // Layer 1: Tick scheduler
                scheduler.tick(server);

                // Layer 4: Predictive generation
                playerPredictor.tick(server.method_3760().method_14571(), scheduler);

                // Layer 3: Flush pending writes
                writeBuffer.tick();

                // The counter starts at 0, so the periodic block runs on ticks 20, 40, 60 and so
                // on, about once a second at 20 ticks per second.
                tickCounter++;
                long tickDuration = System.nanoTime() - tickStart;
                metrics.recordTick(server.method_54834());

                // Periodic metrics (every 20 ticks)
                if (tickCounter % 20 == 0) {
                    // Update heap metrics
                    metrics.recordHeapUsage();
                    // Off-heap usage is the HOCS manager's running allocation total.
                    metrics.recordOffHeapBytes(hocsManager.totalAllocatedBytes());
                    metrics.recordGenerationQueueDepth(scheduler.getQueueStatus().totalDepth());
                    // The I/O queue depth is the write buffer's pending count, not the I/O pool's
                    // queue.
                    metrics.recordIOQueueDepth(writeBuffer.getPendingCount());
                    metrics.updateThroughput();
                    // Sample OS-level memory pressure
                    MemoryPressureService.tick();
                }

                // Layer 4: Policy evaluation
                policyEngine.evaluate();
            });
        });

        // Server stopping: clean shutdown
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Shutdown runs under the same guard as the tick hook, labelled separately.
            IngeniumSafetySystem.guard("AtlasMod:serverStopping", this::shutdown);
        });
    }

    /**
     * Clean shutdown of all ATLAS systems.
     */
    private void shutdown() {
        LOGGER.info("ATLAS shutting down...");
        // The watcher stops first so no config reload starts during teardown.
        configWatcher.shutdown();

        // Pending writes are flushed before the scheduler and thread pools stop; the leak detector
        // stops before the HOCS manager it reads from.
        writeBuffer.flushAll();
        scheduler.shutdown();
        poolManager.shutdown();
        ioPool.shutdown();
        asyncIOBackend.shutdown();
        leakDetector.shutdown();
        hocsManager.shutdown();

        // Only the flag is cleared; instance stays set, so getInstance still returns this object
        // after shutdown.
        initialized = false;
        LOGGER.info("ATLAS shutdown complete");
    }

    // ── Public Accessors (for API surface) ──

    public static AtlasMod getInstance() {
        // Throws instead of returning null, so callers that may run early should check
        // isInitialized first.
        if (instance == null) {
            throw new IllegalStateException("ATLAS accessed before initialization");
        }
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public ChunkGenerationScheduler getScheduler() { return scheduler; }
    public AtlasThreadPoolManager getPoolManager() { return poolManager; }
    public HOCSArenaManager getHocsManager() { return hocsManager; }
    public LeakDetector getLeakDetector() { return leakDetector; }
    public WriteBehindBuffer getWriteBuffer() { return writeBuffer; }
    public AsyncChunkReader getChunkReader() { return chunkReader; }
    public AsyncChunkWriter getChunkWriter() { return chunkWriter; }
    public MetricsCollector getMetrics() { return metrics; }
    public PolicyEngine getPolicyEngine() { return policyEngine; }
    public TPSController getTpsController() { return tpsController; }
    public PredictiveGenerationEngine getPlayerPredictor() { return playerPredictor; }
    public AtlasGovernorBridge getGovernorBridge() { return governorBridge; }
    /**
     * Each call returns a new lambda whose single method passes the given buffer manager to
     * NbtStreamWriter.setBufferProvider.
     */
    public AtlasMemoryBridge getMemoryBridge() {
        return (bufferManager) -> NbtStreamWriter.setBufferProvider(bufferManager);
    }
    /**
     * The batch manager itself serves as the public batch API.
     */
    public AtlasBatchAPI getBatchAPI() { return batchManager; }
    /**
     * Returns null when SIMD was disabled or the vector module was absent at startup.
     */
    public NoiseTileCache getNoiseCache() { return noiseCache; }
}
