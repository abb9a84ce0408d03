package com.qualevel.diagnostics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Continuous monitor for vanilla memory leaks (POI bloat and native arena
 * exhaustion).
 *
 * <p>Runs a background diagnostic thread every 30 seconds. If thresholds are
 * breached, it emits an {@link AtlasMemoryGrowthEvent} to JFR so
 * developers can inspect when vanilla leaks start growing.</p>
 */
public final class LeakDetector {

    /**
     * This is an average per loaded chunk, using integer division. For example, 24000 entries over
     * 1500 chunks gives 16, which fires; 23999 gives 15, which does not.
     */
    private static final int POI_ENTRY_THRESHOLD_PER_CHUNK = 15;
    /**
     * Given in MB and converted to bytes before comparing, so 1024 MB is 1,073,741,824 bytes.
     */
    private static final long NATIVE_MEMORY_DANGER_THRESHOLD_MB = 1024;

    private final Thread monitorThread;
    private final LongSupplier offHeapSource;
    private volatile boolean running = true;
    /**
     * The checks the last evaluation tripped, empty when it found no leak; null before the first
     * evaluation.
     */
    private volatile List<String> lastTripped;

    public LeakDetector(LongSupplier offHeapSource) {
        this.offHeapSource = offHeapSource;
        // The virtual thread starts in the constructor, so monitoring begins as soon as an
        // instance exists.
        this.monitorThread = Thread.ofVirtual()
                .name("Atlas-LeakDetector")
                .start(this::monitorLoop);
    }

    private void monitorLoop() {
        while (running) {
            try {
                // It sleeps first, so the first evaluation runs 30 seconds after start.
                Thread.sleep(Duration.ofSeconds(30).toMillis());
                evaluateState();
            } catch (InterruptedException e) {
                // shutdown interrupts the sleep. The flag is restored and the loop exits without
                // another evaluation.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    void evaluateState() {
        List<String> tripped = new ArrayList<>();
        int loadedChunks = getApproximateLoadedChunks();

        // 1. POI Bloat detection
        long totalPoiEntries = countPoiEntries();
        // The loadedChunks > 0 check guards the division against zero chunks.
        if (loadedChunks > 0 && (totalPoiEntries / loadedChunks) > POI_ENTRY_THRESHOLD_PER_CHUNK) {
            // The reported baseline is 2 entries per chunk, not the threshold of 15.
            emitEvent(tripped, "POI_MANAGER_UNLOAD_FAILURE", totalPoiEntries, loadedChunks * 2L, loadedChunks);
        }

        // 2. Native Arena Exhaustion detection
        long offHeapBytes = offHeapSource.getAsLong();
        if (offHeapBytes > (NATIVE_MEMORY_DANGER_THRESHOLD_MB * 1024 * 1024)) {
            emitEvent(tripped, "NATIVE_ARENA_EXHAUSTION", offHeapBytes, 512L * 1024 * 1024, loadedChunks);
        }
        lastTripped = List.copyOf(tripped);
    }

    private void emitEvent(List<String> tripped, String type, long current, long baseline, int chunks) {
        tripped.add(type);
        AtlasMemoryGrowthEvent event = new AtlasMemoryGrowthEvent(type, current, baseline, chunks);
        // Skips the commit when JFR is not recording this event.
        if (event.isEnabled()) {
            event.commit();
        }
    }

    public void shutdown() {
        running = false;
        // Returns without waiting for the thread to finish.
        monitorThread.interrupt();
    }

    public List<String> getLastTripped() {
        return lastTripped;
    }

    private int getApproximateLoadedChunks() { return 1500; } // Placeholder
    private long countPoiEntries() { return 0L; } // Placeholder
}
