package com.qualevel.generation.background;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;

/**
 * Monitors server tick time with an exponentially smoothed MSPT value.
 *
 * <p>Background generation is enabled only when the server is not saturated,
 * so that it does not impact active player gameplay.</p>
 */
public final class TpsMonitor {

    private final AtomicLong lastTickTimeMs;
    /**
     * Whole milliseconds only, so smoothing truncates fractions.
     */
    private final AtomicLong smoothedMspt;

    public TpsMonitor() {
        this.lastTickTimeMs = new AtomicLong(0);
        this.smoothedMspt = new AtomicLong(50); // 50 MSPT = 20 TPS (initial guess)
    }

    /**
     * Record a tick completion time.
     *
     * @param server          the server
     * @param tickDurationMs  the duration of the last tick in ms
     */
    public void recordTick(MinecraftServer server, long tickDurationMs) {
        lastTickTimeMs.set(System.currentTimeMillis());
        long currentSmoothed = smoothedMspt.get();
        // Weights are 4/5 old and 1/5 new, with integer division. For example, 50 and 100 give 60,
        // but 50 and 54 give 254/5 = 50, so small rises never register.
        long newSmoothed = (currentSmoothed * 4 + tickDurationMs) / 5;
        // The get and set are separate steps, so recordTick expects one caller at a time.
        smoothedMspt.set(newSmoothed);
    }

    /**
     * @return the smoothed MSPT (milliseconds per tick)
     */
    public double getSmoothedMspt() {
        return smoothedMspt.get();
    }

    /**
     * @return true if the server is saturated (smoothed MSPT above the threshold)
     */
    public boolean isServerSaturated(double thresholdMspt) {
        return getSmoothedMspt() > thresholdMspt;
    }
}
