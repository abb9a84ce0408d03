package com.qualevel.generation;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Speculative chunk generation pipeline for pre-generating chunks
 * before they are requested.
 *
 * <p>Speculative results that are actually needed are "claimed" from the
 * pipeline, avoiding the cost of re-generating them. Results carry a
 * priority level; urgent submissions allow older speculations to be kept
 * longer when the pipeline is trimmed.</p>
 */
public final class SpeculativeChunkPipeline {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Speculative");

    private static final int SPECULATION_DEPTH = 4;

    /**
     * Keyed by chunkKey, so there is one entry per chunk. A later speculate for the same chunk
     * overwrites the earlier entry.
     */
    private final ConcurrentHashMap<Long, SpeculativeResult> inFlight = new ConcurrentHashMap<>();

    private final AtomicLong speculationsStarted = new AtomicLong(0);
    private final AtomicLong speculationsHit = new AtomicLong(0);
    private final AtomicLong speculationsMissed = new AtomicLong(0);

    /**
     * Priority level for a speculative chunk generation task.
     */
    public enum Priority {
        URGENT,
        BATCH,
        IDLE
    }

    /**
     * Result of a speculative chunk generation operation.
     */
    public static final class SpeculativeResult {
        private final int chunkX;
        private final int chunkZ;
        private final Priority priority;
        private final CompletableFuture<byte[]> future;
        private final long startTimeNanos;
        /**
         * Volatile, so an invalidate on one thread is seen by isValid on another.
         */
        private volatile boolean valid = true;

        SpeculativeResult(int chunkX, int chunkZ, Priority priority, CompletableFuture<byte[]> future) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.priority = priority;
            this.future = future;
            this.startTimeNanos = System.nanoTime();
        }

        public boolean isValid() {
            return valid && !future.isCancelled();
        }

        public Priority priority() {
            return priority;
        }

        public void invalidate() {
            this.valid = false;
            future.cancel(true);
        }

        public byte[] getResult() {
            // Blocks until generation finishes. It throws CancellationException if the result was
            // invalidated and CompletionException if generation failed.
            return future.join();
        }

        public long ageNanos(long nowNanos) {
            return nowNanos - startTimeNanos;
        }
    }

    public SpeculativeChunkPipeline() {
    }

    /**
     * Claim a speculative result for the given chunk if available.
     *
     * @param chunkX chunk X coordinate
     * @param chunkZ chunk Z coordinate
     * @return the speculative result, or null if not available
     */
    public SpeculativeResult claim(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        // The entry is removed before the validity check, so a result can be claimed at most once
        // and invalid entries are discarded here too.
        SpeculativeResult result = inFlight.remove(key);
        if (result != null && result.isValid()) {
            speculationsHit.incrementAndGet();
            return result;
        }
        // Absent and invalid entries both count as misses.
        speculationsMissed.incrementAndGet();
        return null;
    }

    private static long chunkKey(int x, int z) {
        // x goes in the high 32 bits and z is masked into the low 32 so a negative z cannot
        // overwrite x. For example, x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Submit a speculative chunk generation task.
     *
     * @param chunkX        target chunk X coordinate
     * @param chunkZ        target chunk Z coordinate
     * @param priority      priority level
     * @param generationFuture the future representing the generation work
     */
    public void speculate(int chunkX, int chunkZ, Priority priority, CompletableFuture<byte[]> generationFuture) {
        // The size check is not atomic with put, and a trim may remove nothing, so the map can
        // grow past 128.
        if (inFlight.size() >= 128) {
            // Drop stale or invalid speculations once the pipeline is full
            trimSpeculations(priority == Priority.URGENT ? 2_000_000_000L : 1_000_000_000L);
        }

        long key = chunkKey(chunkX, chunkZ);
        SpeculativeResult result = new SpeculativeResult(chunkX, chunkZ, priority, generationFuture);
        inFlight.put(key, result);
        speculationsStarted.incrementAndGet();

    }

    private void trimSpeculations(long maxAgeNanos) {
        long now = System.nanoTime();
        Iterator<Map.Entry<Long, SpeculativeResult>> iter = inFlight.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, SpeculativeResult> entry = iter.next();
            // Over-age or invalid entries have their futures cancelled before they are removed.
            if (entry.getValue().ageNanos(now) > maxAgeNanos || !entry.getValue().isValid()) {
                entry.getValue().invalidate();
                iter.remove();
            }
        }
    }

}
