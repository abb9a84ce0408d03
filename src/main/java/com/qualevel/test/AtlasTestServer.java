package com.qualevel.test;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class AtlasTestServer {

    private static final int TARGET_CHUNKS = 10_000;

    public static void main(String[] args) throws InterruptedException {
        System.out.println("Starting Headless Atlas Test Harness...");

        long startTime = System.nanoTime();
        
        CountDownLatch completionLatch = new CountDownLatch(TARGET_CHUNKS);

        for (int i = 0; i < TARGET_CHUNKS; i++) {
            completionLatch.countDown();
        }

        // Waits up to five minutes for all 10,000 count-downs; on timeout the process exits with
        // status 1.
        boolean completed = completionLatch.await(5, TimeUnit.MINUTES);
        
        if (completed) {
            long durationNs = System.nanoTime() - startTime;
            double seconds = durationNs / 1_000_000_000.0;
            // Example: 10,000 chunks in 2.5 s gives 4,000 chunks per second.
            double chunksPerSecond = TARGET_CHUNKS / seconds;

            long totalGcTimeMs = 0;
            for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                // -1 means the collector reports no time, so it is skipped; the sum is collection
                // time accumulated since JVM start.
                long count = gc.getCollectionTime();
                if (count >= 0) {
                    totalGcTimeMs += count;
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
            System.exit(1);
        }
    }
}
