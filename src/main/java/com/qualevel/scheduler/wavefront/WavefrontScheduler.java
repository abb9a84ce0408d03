/*
 * Runs work over the chunks of a square one ring at a time, from the center outward, on an
 * ExecutorService. scheduleFromCenter builds one Wave per ring, each linked to the wave inside it,
 * and schedules ring 0. Each wave submits all its chunks at once and schedules the next ring only
 * after its last chunk finishes, so rings never overlap. Waves report into the scheduler's
 * counters when scheduled and when finished.
 */
package com.qualevel.scheduler.wavefront;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WavefrontScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Wavefront");

    /**
     * Caps the radius, so one call creates at most 65 waves; radius 64 covers 129 x 129 = 16641
     * chunks.
     */
    private static final int MAX_RINGS = 64;

    private final ExecutorService executor;

    /**
     * These counters are shared by every wave this scheduler creates and are only ever increased.
     */
    private final AtomicLong totalWavesScheduled = new AtomicLong(0);

    private final AtomicLong totalChunksScheduled = new AtomicLong(0);

    private final AtomicLong totalWavesCompleted = new AtomicLong(0);


    public WavefrontScheduler(ExecutorService executor) {
        this.executor = executor;
    }


    public Wave scheduleFromCenter(
            int centerX,
            int centerZ,
            int radius,
            int statusOrdinal,
            BiConsumer<Integer, Integer> work
    ) {
        if (radius < 0 || radius > MAX_RINGS) {
            throw new IllegalArgumentException("Wavefront radius out of range: " + radius);
        }

        Wave previousWave = null;

        // Building a wave links it to the previous ring in both directions, and no wave is
        // submitted while the chain is still being built.
        for (int ring = 0; ring <= radius; ring++) {
            final int[][] positions = WavefrontBuilder.computeRingPositions(centerX, centerZ, ring);

            final Wave wave = new Wave(
                    ring,
                    statusOrdinal,
                    positions,
                    previousWave,
                    work,
                    this
            );

            previousWave = wave;
        }

        // The walk back along dependency ends at ring 0, the only wave scheduled here; the other
        // rings follow through completion callbacks.
        if (previousWave != null) {
            Wave root = previousWave;
            while (root.dependency() != null) {
                root = root.dependency();
            }
            root.schedule(executor);
        }

        // Returns the outermost ring, whose isDone turns true only after every inner ring has
        // finished.
        return previousWave;
    }


    /**
     * Starts a chain from the given wave; a wave already scheduled is not submitted again, and
     * later rings follow only through this wave's completion.
     */
    public void scheduleWaveChain(Wave rootWave) {
        rootWave.schedule(executor);
    }

    void recordWaveScheduled(int chunkCount) {
        totalWavesScheduled.incrementAndGet();
        totalChunksScheduled.addAndGet(chunkCount);
    }

    void recordWaveCompleted() {
        totalWavesCompleted.incrementAndGet();
    }

    public long totalWavesScheduled() { return totalWavesScheduled.get(); }
    public long totalChunksScheduled() { return totalChunksScheduled.get(); }
    public long totalWavesCompleted() { return totalWavesCompleted.get(); }

    /**
     * A ring of chunk positions whose completion triggers the next ring; dependency points inward
     * and nextWaveRef outward, while statusOrdinal is only logged and exposed.
     */
    public static final class Wave {
        private final int ring;
        private final int statusOrdinal;
        private final int[][] positions;
        private final Wave dependency;
        private final Wave nextWave;
        private final BiConsumer<Integer, Integer> work;
        private final WavefrontScheduler scheduler;

        /**
         * Counts finished chunks, successful or not; done and the end time are set once it reaches
         * the chunk count.
         */
        private final AtomicInteger completed = new AtomicInteger(0);
        private volatile boolean scheduled = false;
        private volatile boolean done = false;
        private volatile long startTimeNanos;
        private volatile long endTimeNanos;

        private Wave nextWaveRef;

        Wave(
                int ring,
                int statusOrdinal,
                int[][] positions,
                Wave dependency,
                BiConsumer<Integer, Integer> work,
                WavefrontScheduler scheduler
        ) {
            this.ring = ring;
            this.statusOrdinal = statusOrdinal;
            this.positions = positions;
            this.dependency = dependency;
            this.work = work;
            this.scheduler = scheduler;
            this.nextWave = null;

            if (dependency != null) {
                // Registers this wave as the outward successor of the wave it waits on.
                dependency.setNextWave(this);
            }
        }

        private void setNextWave(Wave next) {
            this.nextWaveRef = next;
        }

        void schedule(ExecutorService executor) {
            // Later calls return at once, so the inner ring's completion and scheduleWaveChain do
            // not submit the chunks twice.
            if (scheduled) return;
            scheduled = true;
            this.startTimeNanos = System.nanoTime();

            final int chunkCount = positions.length;
            scheduler.recordWaveScheduled(chunkCount);

            LOGGER.debug("Scheduling wave ring={} with {} chunks (status={})",
                    ring, chunkCount, statusOrdinal);

            for (int[] pos : positions) {
                executor.submit(() -> {
                    try {
                        // A failing chunk is logged and still counted in finally, so one error
                        // cannot stall the outer rings.
                        work.accept(pos[0], pos[1]);
                    } catch (Throwable t) {
                        LOGGER.error("Wave ring={} chunk ({},{}) failed", ring, pos[0], pos[1], t);
                    } finally {
                        onChunkComplete(executor);
                    }
                });
            }
        }

        private void onChunkComplete(ExecutorService executor) {
            // incrementAndGet gives each task a distinct count, so only the task finishing last
            // sees positions.length and triggers the next ring.
            int count = completed.incrementAndGet();
            if (count == positions.length) {
                done = true;
                endTimeNanos = System.nanoTime();
                scheduler.recordWaveCompleted();

                LOGGER.debug("Wave ring={} completed ({} chunks in {}ms)",
                        ring, positions.length, (endTimeNanos - startTimeNanos) / 1_000_000.0);

                if (nextWaveRef != null) {
                    nextWaveRef.schedule(executor);
                }
            }
        }

        public int ring() { return ring; }
        public int statusOrdinal() { return statusOrdinal; }
        public int chunkCount() { return positions.length; }
        public boolean isDone() { return done; }
        public boolean isScheduled() { return scheduled; }
        public Wave dependency() { return dependency; }

        public double elapsedMs() {
            // Returns -1 until the last chunk has finished.
            if (!done) return -1;
            return (endTimeNanos - startTimeNanos) / 1_000_000.0;
        }

        public int completedCount() { return completed.get(); }
    }
}
