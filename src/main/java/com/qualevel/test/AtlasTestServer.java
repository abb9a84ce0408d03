/*
 * Headless benchmark that requests NOISE status for 10,000 chunks through the chunk-generation
 * scheduler and waits up to five minutes for all of them. It then prints throughput, wall time and
 * total GC time as a JSON object, or exits with status 1 on timeout.
 */
package com.qualevel.test;

import com.qualevel.config.AtlasConfig;
import com.qualevel.scheduler.AtlasThreadPoolManager;
import com.qualevel.scheduler.ChunkGenerationScheduler;
import com.qualevel.scheduler.ChunkTaskGraph;
import com.qualevel.scheduler.DynamicThrottle;
import com.qualevel.scheduler.dag.ChunkGenStatus;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class AtlasTestServer {

    private static final int TARGET_CHUNKS = 10_000;

    public static void main(String[] args) throws InterruptedException {
        System.out.println("Starting Headless Atlas Test Harness...");

        // Built as AtlasMod's Layer 1 builds it, without the game.
        AtlasConfig.init();
        AtlasConfig config = AtlasConfig.get();
        AtlasThreadPoolManager poolManager = new AtlasThreadPoolManager(config);
        ChunkGenerationScheduler scheduler = new ChunkGenerationScheduler(poolManager,
                ChunkTaskGraph.build(), new DynamicThrottle(), config);

        long startTime = System.nanoTime();
        
        // One count per request, so await returns true only once every request's future has
        // completed.
        CountDownLatch completionLatch = new CountDownLatch(TARGET_CHUNKS);

        // One NOISE request per chunk of a 100-wide square, as the chunk hooks make them, each
        // waiting on its prerequisites; the stand-in for vanilla generation completes at once.
        for (int i = 0; i < TARGET_CHUNKS; i++) {
            // Index i maps to x = i % 100 and z = i / 100, so i = 250 gives chunk (50, 2), and x
            // and z both run from 0 to 99.
            scheduler.getDagScheduler().requestChunk(i % 100, i / 100, ChunkGenStatus.NOISE, 3,
                    () -> CompletableFuture.completedFuture(null)).thenRun(completionLatch::countDown);
        }

        boolean completed = completionLatch.await(5, TimeUnit.MINUTES);
        // Both are shut down whether or not the wait timed out.
        scheduler.shutdown();
        poolManager.shutdown();

        if (completed) {
            // The duration is taken after shutdown, so it includes shutdown time as well as
            // generation.
            long durationNs = System.nanoTime() - startTime;
            double seconds = durationNs / 1_000_000_000.0;
            double chunksPerSecond = TARGET_CHUNKS / seconds;

            long totalGcTimeMs = 0;
            for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                long collectionTimeMs = gc.getCollectionTime();
                // getCollectionTime returns -1 when a collector does not report its time, so those
                // values are skipped rather than subtracted.
                if (collectionTimeMs >= 0) {
                    totalGcTimeMs += collectionTimeMs;
                }
            }

            System.out.println("{");
            System.out.println("  \"metric\": \"chunk_generation\",");
            System.out.println("  \"throughput_cps\": " + chunksPerSecond + ",");
            System.out.println("  \"total_duration_s\": " + seconds + ",");
            System.out.println("  \"total_gc_pause_ms\": " + totalGcTimeMs);
            System.out.println("}");
        } else {
            System.err.println("Timeout generating test radius.");
            // A nonzero exit status marks the run as failed to whatever launched it.
            System.exit(1);
        }
    }
}
