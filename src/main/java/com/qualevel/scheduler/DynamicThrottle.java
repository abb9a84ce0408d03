/*
 * Keeps the last reported tick duration and decides, per priority, whether new work should be
 * accepted, reading the limits from AtlasConfig on each check.
 */
package com.qualevel.scheduler;

import com.qualevel.config.AtlasConfig;

public final class DynamicThrottle {

    private static final long NANOS_PER_MS = 1_000_000L;
    private volatile long lastTickDurationNanos;

    public void recordTickDuration(long nanos) {
        lastTickDurationNanos = nanos;
    }

    public boolean shouldAcceptTask(ChunkPriority priority) {
        long tickNanos = lastTickDurationNanos;
        AtlasConfig config = AtlasConfig.get();

        // Config limits are in milliseconds: 40.0 becomes 40,000,000 ns, so a 45 ms tick refuses
        // BACKGROUND. Comparisons are strict, and until the first recordTickDuration the stored 0
        // accepts every priority.
        long pauseBg     = (long) (config.msptPauseBackground * NANOS_PER_MS);
        long pauseNormal = (long) (config.msptPauseNormal     * NANOS_PER_MS);
        long idleThreshold = 30L * NANOS_PER_MS;

        return switch (priority) {
            case CRITICAL   -> true;
            case HIGH       -> true;
            case NORMAL     -> tickNanos < pauseNormal;
            case BACKGROUND -> tickNanos < pauseBg;
            case IDLE       -> tickNanos < idleThreshold;
        };
    }

    public long getLastTickDurationNanos() {
        return lastTickDurationNanos;
    }

    public double getLastTickDurationMs() {
        return lastTickDurationNanos / (double) NANOS_PER_MS;
    }
}
