package com.qualevel.control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe metrics collector for all Atlas subsystems. All fields use
 * {@code volatile}, atomic or concurrent types to guarantee visibility across the tick
 * thread and worker threads.
 *
 * <p>Callers should use {@link #recordTick(long)} from the server tick loop,
 * and the {@code record*} methods from worker threads.</p>
 */
public final class MetricsCollector {

    private volatile double currentTPS = 20.0;
    private volatile double currentMSPT = 50.0;
    private volatile double heapUsagePercent = 0.0;
    private final AtomicLong offHeapAllocatedBytes = new AtomicLong(0L);
    private final AtomicLong generationQueueDepth = new AtomicLong(0L);
    private final AtomicLong ioQueueDepth = new AtomicLong(0L);
    private final AtomicLong hotChunkCount = new AtomicLong(0L);
    private final AtomicLong warmChunkCount = new AtomicLong(0L);
    private final AtomicLong coldChunkCount = new AtomicLong(0L);
    private volatile double generationThroughput = 0.0;
    private final AtomicLong chunksGeneratedTotal = new AtomicLong(0L);
    private volatile long lastThroughputCheckNanos = System.nanoTime();
    private volatile long lastThroughputChunks = 0L;
    private final ConcurrentHashMap<String, Long> statusDurationNanos = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> statusCompletionCounts = new ConcurrentHashMap<>();

    /**
     * Record a tick duration.
     *
     * @param tickDurationNanos tick duration in nanoseconds
     */
    public void recordTick(long tickDurationNanos) {
        currentMSPT = tickDurationNanos / 1_000_000.0;
        // MSPT is nanoseconds divided by 1e6, and TPS is capped at 20. 50,000,000 ns gives 50 ms
        // and 20 TPS; 25 ms gives 40, capped to 20; 100 ms gives 10. A zero duration gives 1000/0
        // = Infinity, capped to 20.
        currentTPS = Math.min(20.0, 1000.0 / currentMSPT);
    }

    /**
     * Update heap usage percentage from a fresh sample.
     */
    public void recordHeapUsage() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        long max = rt.maxMemory();
        // The percentage is of the maximum heap, not the committed heap: 3 GiB used of a 4 GiB max
        // gives 75.0.
        heapUsagePercent = (double) used / (double) max * 100.0;
    }

    public void recordOffHeapBytes(long bytes) {
        // The record methods for off-heap bytes and queue depths overwrite rather than add, so
        // callers pass absolute values.
        offHeapAllocatedBytes.set(bytes);
    }

    public void recordGenerationQueueDepth(long depth) {
        generationQueueDepth.set(depth);
    }

    public void recordIOQueueDepth(long depth) {
        ioQueueDepth.set(depth);
    }

    /**
     * Record that a chunk completed generation at a given status level.
     *
     * @param statusName status name
     * @param durationNanos time spent in that status
     */
    public void recordChunkGenerated(String statusName, long durationNanos) {
        // The total and the two per-status maps are updated separately. A reader may see the total
        // already incremented before the maps change.
        chunksGeneratedTotal.incrementAndGet();
        statusDurationNanos.merge(statusName, durationNanos, Long::sum);
        statusCompletionCounts.merge(statusName, 1L, Long::sum);
    }

    /**
     * Update the throughput estimate from chunks generated since the last call.
     */
    public void updateThroughput() {
        long now = System.nanoTime();
        long elapsed = now - lastThroughputCheckNanos;
        // A non-positive interval leaves the previous estimate and baseline untouched.
        if (elapsed <= 0L) return;
        long currentTotal = chunksGeneratedTotal.get();
        long deltaChunks = currentTotal - lastThroughputChunks;
        // Chunks per second: 300 chunks over 2,000,000,000 ns gives 150.0. The read and the two
        // baseline writes are not one atomic step.
        generationThroughput = (deltaChunks * 1_000_000_000.0) / elapsed;
        lastThroughputCheckNanos = now;
        lastThroughputChunks = currentTotal;
    }

    public double getCurrentTPS() { return currentTPS; }

    public double getCurrentMSPT() { return currentMSPT; }

    public double getHeapUsagePercent() { return heapUsagePercent; }

    public long getOffHeapAllocatedBytes() { return offHeapAllocatedBytes.get(); }

    public long getGenerationQueueDepth() { return generationQueueDepth.get(); }

    public long getIOQueueDepth() { return ioQueueDepth.get(); }

    public double getGenerationThroughput() { return generationThroughput; }

    public long getTotalChunksGenerated() { return chunksGeneratedTotal.get(); }

    /**
     * Returns average duration per status (milliseconds) over all completions.
     *
     * @return map of status name to average milliseconds per completion
     */
    public Map<String, Double> getAverageStatusDurations() {
        ConcurrentHashMap<String, Double> result = new ConcurrentHashMap<>();
        for (Map.Entry<String, Long> entry : statusDurationNanos.entrySet()) {
            // Falls back to 1 when no count exists yet. That only happens between the two merges
            // in recordChunkGenerated, and the fallback avoids dividing by zero.
            long count = statusCompletionCounts.getOrDefault(entry.getKey(), 1L);
            // The summed nanoseconds are averaged, then converted to milliseconds: 30,000,000 ns
            // over 3 completions gives 10.00 ms.
            result.put(entry.getKey(), (double) entry.getValue() / count / 1_000_000.0);
        }
        return result;
    }

    /**
     * The three sets are independent, so a reader may see a mix of old and new tier counts.
     */
    public void recordHocsTierCounts(long hot, long warm, long cold) {
        this.hotChunkCount.set(hot);
        this.warmChunkCount.set(warm);
        this.coldChunkCount.set(cold);
    }

    public long getHotChunkCount() {
        return hotChunkCount.get();
    }

    public long getWarmChunkCount() {
        return warmChunkCount.get();
    }

    public long getColdChunkCount() {
        return coldChunkCount.get();
    }
}
