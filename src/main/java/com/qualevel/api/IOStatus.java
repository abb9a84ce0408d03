/*
 * Pair of a pending-write count and an estimated flush time in milliseconds. idle() sets both to
 * zero.
 */
package com.qualevel.api;

public record IOStatus(int pendingWrites, long estimatedFlushMs) {
    public static IOStatus idle() {
        return new IOStatus(0, 0);
    }
}
