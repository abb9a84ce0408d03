package com.qualevel.tick;

/**
 * Tick tier assigned to a single loaded chunk, describing how frequently
 * the chunk's internal simulation is executed by Atlas.
 *
 * <p>Atlas classifies chunks based on proximity to players and ticks distant chunks
 * less frequently:</p>
 *
 * <ul>
 *   <li>{@link #FULL} (interval=1) — players within simulation distance; ticks every game tick</li>
 *   <li>{@link #REDUCED} (interval=8) — nearby but outside simulation distance</li>
 *   <li>{@link #MINIMAL} (interval=20) — farther out; once per second</li>
 *   <li>{@link #NONE} (interval=0) — no players in range; never ticks</li>
 * </ul>
 *
 * <p>Distance thresholds are measured in Chebyshev chunk distance from the nearest player.</p>
 */
public enum TickTier {

    /**
     * Player within simulation distance. Ticks every server tick (interval=1).
     */
    FULL(1),

    /**
     * Beyond simulation distance but still nearby. Ticks every 8th server tick (interval=8).
     */
    REDUCED(8),

    /**
     * Farther from players. Ticks every 20th server tick (interval=20, ~1s).
     */
    MINIMAL(20),

    /**
     * No player within range. Nothing executes.
     */
    NONE(0);

    private final int interval;

    TickTier(int interval) {
        this.interval = interval;
    }

    /**
     * Returns the tick interval in server ticks between subsystem executions.
     * A value of 0 means never execute (NONE tier).
     *
     * @return tick interval; {@code 0} for {@link #NONE}
     */
    public int interval() {
        return interval;
    }

    /**
     * Determines whether this chunk's simulation should run on the given server tick.
     *
     * @param serverTick the current server tick number
     * @return {@code true} if this tick should execute for the chunk
     */
    public boolean shouldTick(long serverTick) {
        // NONE must be checked before the modulo below, because its interval of 0 would make
        // serverTick % 0 throw ArithmeticException.
        if (this == NONE) return false;
        if (this == FULL) return true;
        // With REDUCED (interval 8), ticks 0, 8, 16 and so on run. Which ticks run depends only on
        // the global tick, not on when the chunk entered the tier.
        return serverTick % interval == 0;
    }

    /**
     * Returns whether this tier is "closer" (more frequently ticked) than the other tier.
     *
     * @param other the tier to compare against
     * @return {@code true} if this tier ticks more often than {@code other}
     */
    public boolean isHigherThan(TickTier other) {
        // NONE has the smallest interval (0) but ticks least, so it is handled first instead of
        // comparing intervals. NONE against NONE is false.
        if (this == NONE) return false;
        if (other == NONE) return true;
        // A tier is never higher than itself, because the comparison is strict.
        return this.interval < other.interval;
    }
}
