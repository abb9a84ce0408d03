package com.qualevel.io.serial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects pending chunk writes grouped by their target region file (.mca),
 * then sorts writes by local chunk index within the region for
 * sequential I/O.
 *
 * <p>A standard Anvil region file is 32×32 chunks. Writing chunks of the
 * same region in sorted order keeps successive writes in index order.
 *
 * <p>Submissions from multiple threads are accumulated in
 * concurrent queues.
 */
public final class BatchedRegionWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/BatchedWriter");

    /** Linear chunk index within a 32×32 region: localX + localZ × 32. */
    private static final int CHUNKS_PER_REGION = 32;

    /** A pending write awaiting flush. */
    public record PendingWrite(
        int localChunkX,
        int localChunkZ,
        byte[] compressedData,
        long enqueuedNanos
    ) {
        /** Linear index for sorting: (localZ × 32) + localX. */
        int linearIndex() {
            // The range is 0..1023. For example, local (3, 2) gives 2 × 32 + 3 = 67.
            return localChunkZ * CHUNKS_PER_REGION + localChunkX;
        }
    }

    /**
     * Callback invoked when a region's writes are flushed.
     * The implementation writes compressed data into the actual .mca file
     * in the provided sorted order.
     */
    @FunctionalInterface
    public interface RegionFlushCallback {
        void flush(long regionKey, List<PendingWrite> writes);
    }

    private final ConcurrentHashMap<Long, ConcurrentLinkedQueue<PendingWrite>> pendingByRegion =
        new ConcurrentHashMap<>();

    private final RegionFlushCallback flushCallback;
    private final int flushThreshold;

    private final AtomicLong totalWritesEnqueued = new AtomicLong();
    private final AtomicLong totalWritesFlushed = new AtomicLong();
    private final AtomicLong totalBatchesFlushed = new AtomicLong();

    /**
     * @param flushCallback called to actually persist a batch; receives the sorted writes
     */
    public BatchedRegionWriter(RegionFlushCallback flushCallback) {
        // The default of 32 matches one row of a 32×32 region.
        this(flushCallback, DEFAULT_FLUSH_THRESHOLD);
    }

    private static final int DEFAULT_FLUSH_THRESHOLD = 32;

    /**
     * @param flushCallback called to actually persist a batch; receives the sorted writes
     * @param flushThreshold number of pending writes in one region before auto-flush
     */
    public BatchedRegionWriter(RegionFlushCallback flushCallback, int flushThreshold) {
        this.flushCallback = flushCallback;
        // A threshold of 1 or less flushes on every submit.
        this.flushThreshold = flushThreshold;
    }

    /**
     * Submit a chunk for deferred write. Called from any thread.
     *
     * @param chunkX absolute chunk X
     * @param chunkZ absolute chunk Z
     * @param compressedData the compressed NBT bytes
     */
    public void submit(int chunkX, int chunkZ, byte[] compressedData) {
        // The arithmetic shift rounds toward negative infinity: chunk -1 maps to region -1, chunk
        // 31 to region 0, and chunk 32 to region 1.
        int regionX = chunkX >> 5; // floor(chunkX / 32)
        int regionZ = chunkZ >> 5;
        long regionKey = encodeRegionKey(regionX, regionZ);

        // The mask always gives 0..31: -1 & 31 = 31 and -33 & 31 = 31.
        int localX = chunkX & 31; // chunkX mod 32 (proper modulo for negatives via bitmask)
        int localZ = chunkZ & 31;

        PendingWrite write = new PendingWrite(localX, localZ, compressedData, System.nanoTime());

        // compute is atomic, so concurrent submitters to one region share a single queue, and the
        // add cannot land in a queue that flushRegion has already removed.
        ConcurrentLinkedQueue<PendingWrite> queue = pendingByRegion
            .compute(regionKey, (k, q) -> {
                ConcurrentLinkedQueue<PendingWrite> target = q != null ? q : new ConcurrentLinkedQueue<>();
                target.add(write);
                return target;
            });
        totalWritesEnqueued.incrementAndGet();

        // Auto-flush if threshold reached
        if (queue.size() >= flushThreshold) {
            flushRegion(regionKey);
        }
    }

    /**
     * Flush all pending writes for a specific region, sorted by chunk index.
     */
    public void flushRegion(long regionKey) {
        // Removing the queue first detaches it, so later submits start a fresh queue that a later
        // flush picks up.
        ConcurrentLinkedQueue<PendingWrite> queue = pendingByRegion.remove(regionKey);
        if (queue == null || queue.isEmpty()) {
            return;
        }

        List<PendingWrite> batch = new ArrayList<>();
        PendingWrite w;
        // Draining into a list gives the callback a fixed snapshot that can be sorted.
        while ((w = queue.poll()) != null) {
            batch.add(w);
        }

        // Sort by (localZ * 32 + localX) for sequential disk writes
        batch.sort(Comparator.comparingInt(PendingWrite::linearIndex));

        // This runs on the calling thread, which may be a submitter that hit the threshold. If the
        // callback throws, the drained writes are not requeued and the counters are not updated.
        flushCallback.flush(regionKey, batch);

        totalWritesFlushed.addAndGet(batch.size());
        totalBatchesFlushed.incrementAndGet();

        LOGGER.debug("Flushed {} chunks to region ({}, {}) in sorted order",
            batch.size(), decodeRegionX(regionKey), decodeRegionZ(regionKey));
    }

    /**
     * Flush all pending writes across all regions.
     */
    public void flushAll() {
        // This size is only used for the log line. Regions added afterwards may still be flushed.
        int regionCount = pendingByRegion.size();
        if (regionCount == 0) return;

        LOGGER.info("Flushing {} regions with pending writes", regionCount);

        // Copy keys to avoid concurrent modification
        List<Long> keys = new ArrayList<>(pendingByRegion.keySet());
        // Regions that appear after the key snapshot wait for a later flush.
        for (long key : keys) {
            flushRegion(key);
        }
    }

    /**
     * Flush any region batches that have had writes pending for longer than the given duration.
     * Prevents writes from accumulating indefinitely in a region that stays below the flush threshold.
     */
    public int flushStale(long maxAgeNanos) {
        long now = System.nanoTime();
        int flushed = 0;
        for (Map.Entry<Long, ConcurrentLinkedQueue<PendingWrite>> entry : pendingByRegion.entrySet()) {
            ConcurrentLinkedQueue<PendingWrite> queue = entry.getValue();
            PendingWrite oldest = queue.peek();
            // Comparing the difference of nanoTime values stays correct across counter wraparound.
            // The head is the earliest added write, so its age is the age of the batch.
            if (oldest != null && (now - oldest.enqueuedNanos()) > maxAgeNanos) {
                flushRegion(entry.getKey());
                flushed++;
            }
        }
        return flushed;
    }

    // ─── Region Key Encoding ────────────────────────────────────────────

    /**
     * Combines regionX and regionZ into a single long key.
     */
    private static long encodeRegionKey(int regionX, int regionZ) {
        // Z is masked so its sign extension does not overwrite the X bits. For example, region (1,
        // -1) gives 0x00000001_FFFFFFFF.
        return ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
    }

    private static int decodeRegionX(long key) {
        // The arithmetic shift restores the sign of X.
        return (int) (key >> 32);
    }

    private static int decodeRegionZ(long key) {
        // The cast keeps the low 32 bits, which hold Z.
        return (int) key;
    }

    // ─── Statistics ─────────────────────────────────────────────────────

    public long totalWritesEnqueued() { return totalWritesEnqueued.get(); }
    public long totalWritesFlushed() { return totalWritesFlushed.get(); }
    public long totalBatchesFlushed() { return totalBatchesFlushed.get(); }
    public int pendingRegionCount() { return pendingByRegion.size(); }
}
