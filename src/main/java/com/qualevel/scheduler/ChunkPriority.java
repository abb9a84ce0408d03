/*
 * Orders chunk work by urgency, most urgent first; both comparison methods depend on this
 * declaration order.
 */
package com.qualevel.scheduler;

public enum ChunkPriority {
    CRITICAL,
    HIGH,
    NORMAL,
    BACKGROUND,   // background pre-generation
    IDLE;         // idle-time opportunistic generation

    public boolean isAtLeast(ChunkPriority other) {
        return this.ordinal() <= other.ordinal();
    }

    public boolean isHigherThan(ChunkPriority other) {
        return this.ordinal() < other.ordinal();
    }
}
