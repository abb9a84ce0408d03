package com.qualevel.io;

import com.qualevel.api.IOStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.class_1923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-region write-behind buffer.
 *
 * <p>Dirty chunks are accumulated per region and handed to the
 * {@link FlushCallback} as one batch when the region's batch is full or
 * its oldest write is too old.</p>
 *
 * <p>Backpressure: if unwritten chunks reach {@code writeQueueLimit},
 * new writes are rejected and the backpressure callback is notified until
 * the backlog clears. Batch mode: 128 chunks per write, max 30-second
 * dirty lifetime; normal mode: 32 chunks, 5 seconds.</p>
 */
public final class WriteBehindBuffer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/WriteBuffer");

    /** Default maximum number of chunks to batch before forced flush. */
    private static final int DEFAULT_BATCH_SIZE = 32;

    /** Batch mode threshold: 128 chunks per write. */
    private static final int BATCH_MODE_BATCH_SIZE = 128;

    /** Default maximum time a dirty chunk can remain buffered before forced write. */
    private static final long DEFAULT_MAX_AGE_MS = 5000;

    /** Batch mode max age: no chunk dirty longer than 30 seconds. */
    private static final long BATCH_MODE_MAX_AGE_MS = 30000;

    /**
     * A batch is removed from the map when flushed. The next enqueue for that region creates a
     * fresh one.
     */
    private final ConcurrentHashMap<Long, RegionBatch> batches = new ConcurrentHashMap<>();
    /**
     * Counts writes that have been accepted but not yet handed to flushCallback. Writes stop
     * counting once handed off, even if the callback has not finished them.
     */
    private final AtomicInteger totalPendingWrites = new AtomicInteger(0);
    private final int writeQueueLimit;
    private volatile int batchSizeThreshold;
    private volatile long maxAgeMs;

    private volatile BackpressureCallback backpressureCallback;

    private final FlushCallback flushCallback;

    /**
     * Creates a new WriteBehindBuffer.
     *
     * @param writeQueueLimit max pending writes before backpressure triggers
     * @param flushCallback   the callback to invoke for actual disk I/O
     */
    public WriteBehindBuffer(int writeQueueLimit, FlushCallback flushCallback) {
        this.writeQueueLimit = writeQueueLimit;
        this.flushCallback = flushCallback;
        this.batchSizeThreshold = DEFAULT_BATCH_SIZE;
        this.maxAgeMs = DEFAULT_MAX_AGE_MS;
    }

    /**
     * Enqueues a chunk write for batched disk I/O.
     *
     * <p>The chunk is added to the buffer for its region. If the region
     * buffer reaches the batch size threshold, it is flushed immediately.
     * If the total pending writes have reached the queue limit, backpressure
     * is signaled and the write is rejected.</p>
     *
     * @param pos            the chunk position
     * @param serializedData the serialized chunk NBT data
     * @return true if the write was accepted, false if backpressure kicked in
     */
    public boolean enqueue(class_1923 pos, byte[] serializedData) {
        // Check backpressure
        if (totalPendingWrites.get() >= writeQueueLimit) {
            // A rejected write is not stored, so the caller must keep its data and retry. The
            // callback fires on every rejected call, not only on a state change.
            notifyBackpressure(true);
            return false;
        }

        long regionKey = toRegionKey(pos);
        // The enqueue time feeds the batch's oldest-write age used by tick().
        PendingChunkWrite write = new PendingChunkWrite(pos, serializedData, System.currentTimeMillis());

        // The add runs inside compute, so a concurrent flushBatch cannot remove the batch between
        // lookup and add.
        RegionBatch batch = batches.compute(regionKey, (k, b) -> {
            RegionBatch target = b != null ? b : new RegionBatch();
            target.add(write);
            return target;
        });
        totalPendingWrites.incrementAndGet();

        // Flush if batch is full
        if (batch.size() >= batchSizeThreshold) {
            flushBatch(regionKey);
        }

        return true;
    }

    /**
     * Periodically checks buffered writes against the max-age threshold
     * and flushes any that are too old.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        long threshold = maxAgeMs;

        batches.forEach((regionKey, batch) -> {
            // A value of 0 marks an empty batch. Example in normal mode: a first write at t=1000
            // is flushed by the first tick at t>=6000.
            if (batch.oldestWriteMs() > 0 && (now - batch.oldestWriteMs()) >= threshold) {
                flushBatch(regionKey);
            }
        });

        // Check backpressure clearance
        if (totalPendingWrites.get() < writeQueueLimit) {
            // This fires on every tick below the limit, even if no throttle was active. Callbacks
            // must tolerate repeated false.
            notifyBackpressure(false);
        }
    }

    /**
     * Flushes all pending writes immediately.
     */
    public void flushAll() {
        LOGGER.info("Flushing all pending writes: {} chunks across {} regions",
                totalPendingWrites.get(), batches.size());
        // The key view is weakly consistent. Regions added during this loop may or may not be
        // flushed.
        batches.keySet().forEach(this::flushBatch);
    }

    /**
     * Flushes a single region batch.
     */
    private void flushBatch(long regionKey) {
        // Removing before draining means only one caller gets a given batch. A concurrent flush of
        // the same key sees null.
        RegionBatch batch = batches.remove(regionKey);
        if (batch == null) return;

        List<PendingChunkWrite> writes = batch.drain();
        if (writes.isEmpty()) return;

        // Decremented before the callback, so the backpressure check already counts these writes
        // as handed off.
        totalPendingWrites.addAndGet(-writes.size());
        flushCallback.flush(regionKey, writes);
    }

    // ── Configuration ───────────────────────────────────────────────

    /**
     * Switches between batch mode (128 chunks per write, 30-second max age)
     * and normal mode (32 chunks per write, 5-second max age).
     *
     * @param active true for batch mode, false for normal mode
     */
    public void setBatchMode(boolean active) {
        if (active) {
            // The new thresholds apply from the next enqueue or tick. Existing batches are not
            // flushed by the switch itself.
            this.batchSizeThreshold = BATCH_MODE_BATCH_SIZE;
            this.maxAgeMs = BATCH_MODE_MAX_AGE_MS;
            LOGGER.info("I/O switched to batch mode: batchSize={}, maxAge={}s",
                    BATCH_MODE_BATCH_SIZE, BATCH_MODE_MAX_AGE_MS / 1000);
        } else {
            this.batchSizeThreshold = DEFAULT_BATCH_SIZE;
            this.maxAgeMs = DEFAULT_MAX_AGE_MS;
            LOGGER.info("I/O returned to normal mode: batchSize={}, maxAge={}s",
                    DEFAULT_BATCH_SIZE, DEFAULT_MAX_AGE_MS / 1000);
        }
    }

    /**
     * Sets a backpressure callback for worldgen throttling.
     *
     * @param callback the callback to invoke on backpressure state change
     */
    public void setBackpressureCallback(BackpressureCallback callback) {
        this.backpressureCallback = callback;
    }

    /**
     * @return current buffer status snapshot
     */
    public IOStatus getStatus() {
        int pending = totalPendingWrites.get();
        // Example: 50 pending writes give an estimate of 100 ms.
        long estimatedMs = pending * 2L; // rough estimate: 2ms per pending write
        return new IOStatus(pending, estimatedMs);
    }

    /**
     * @return current pending write count
     */
    public int getPendingCount() {
        return totalPendingWrites.get();
    }

    private void notifyBackpressure(boolean shouldThrottle) {
        BackpressureCallback cb = backpressureCallback;
        if (cb != null) {
            cb.onBackpressure(shouldThrottle);
        }
    }

    private static long toRegionKey(class_1923 pos) {
        int regionX = pos.method_17885();
        int regionZ = pos.method_17886();
        // The mask stops a negative z from sign-extending over the x bits. Example: x=1, z=-1
        // gives 0x00000001FFFFFFFF.
        return ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
    }

    // ============================================================
    // Public types
    // ============================================================

    /**
     * A pending chunk write with metadata.
     */
    public record PendingChunkWrite(
            class_1923 pos,
            byte[] data,
            long enqueuedMs
    ) {}

    /**
     * Callback invoked when a region batch is ready for disk flush.
     */
    @FunctionalInterface
    public interface FlushCallback {
        /**
         * Flushes the batch of chunks for a single region.
         *
         * @param regionKey region key (packed x,z)
         * @param writes    all pending writes for this region
         */
        void flush(long regionKey, List<PendingChunkWrite> writes);
    }

    /**
     * Callback for backpressure notifications.
     */
    @FunctionalInterface
    public interface BackpressureCallback {
        /**
         * Called when backpressure is signaled or checked for clearance.
         *
         * @param isActive true if backpressure is active (throttle worldgen),
         *                 false if pressure has subsided
         */
        void onBackpressure(boolean isActive);
    }

    // ============================================================
    // Private types
    // ============================================================

    private static final class RegionBatch {
        private final ReentrantLock lock = new ReentrantLock();
        private final List<PendingChunkWrite> writes = new ArrayList<>();
        /**
         * 0 means the batch holds no writes.
         */
        private volatile long oldestWriteMs;

        RegionBatch() {
            this.oldestWriteMs = 0;
        }

        void add(PendingChunkWrite write) {
            lock.lock();
            try {
                writes.add(write);
                // Only the first write after a drain sets this, so it stays the oldest enqueue
                // time.
                if (oldestWriteMs == 0) {
                    oldestWriteMs = write.enqueuedMs();
                }
            } finally {
                lock.unlock();
            }
        }

        List<PendingChunkWrite> drain() {
            lock.lock();
            try {
                // A copy, so the returned list is unaffected by the clear below and by later adds.
                List<PendingChunkWrite> drained = new ArrayList<>(writes);
                writes.clear();
                oldestWriteMs = 0;
                return drained;
            } finally {
                lock.unlock();
            }
        }

        int size() {
            lock.lock();
            try {
                return writes.size();
            } finally {
                lock.unlock();
            }
        }

        long oldestWriteMs() { return oldestWriteMs; }
    }
}
