/*
 * Checks the consistent-hash property on region keys for twenty x positions with z = 7x: as
 * workers grow from 1 to 8, each region keeps its bucket or moves only to the newly added last
 * one.
 */
package com.qualevel.scheduler.locality;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Region-to-worker mapping as WorkLocalityExecutor.submit computes it. */
class LocalityTest {

    @Test
    void regionsMapToWorkersAndMoveOnlyToAnAddedOne() {
        // The preemptive timeout fails the test instead of hanging if the bucket computation runs
        // past five seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            for (int x = -320; x < 320; x += 32) {
                long key = JumpConsistentHash.computeRegionKey(x, 7 * x);
                int previous = JumpConsistentHash.computeBucket(key, 1);
                for (int workers = 2; workers <= 8; workers++) {
                    int bucket = JumpConsistentHash.computeBucket(key, workers);
                    assertTrue(bucket == previous || bucket == workers - 1, key + " -> " + bucket);
                    previous = bucket;
                }
            }
        });
    }
}
