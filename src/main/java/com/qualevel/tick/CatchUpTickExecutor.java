package com.qualevel.tick;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages catch-up simulation when a chunk is promoted from a lower tick tier to a higher one.
 *
 * <p>When a chunk's tier is promoted (e.g., MINIMAL → FULL because a player walked up),
 * the chunk has "missed" simulation ticks. This executor queues those missed ticks and
 * runs them in a spread fashion over several server ticks to avoid a single expensive
 * catch-up burst on the tick thread.</p>
 *
 * <p>Caps catch-up at {@link #MAX_CATCH_UP_TICKS} to prevent extreme tick storms for
 * chunks that were silent for a long period.</p>
 */
public final class CatchUpTickExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/CatchUp");

    /** Maximum number of catch-up ticks to run (cap for runaway backlogs). */
    private static final int MAX_CATCH_UP_TICKS = 100;

    /** Number of server ticks to spread the catch-up over for a full max-length session. */
    private static final int SPREAD_TICKS = 5; // spread over 5 server ticks

    /** How many catch-up ticks to process per server tick (spread over multiple ticks). */
    private static final int TICKS_PER_SPREAD = 20; // 1 second worth per server tick

    /** Active catch-up sessions, keyed by packed chunk position. */
    private final ConcurrentHashMap<Long, AtomicInteger> activeSessions = new ConcurrentHashMap<>();

    /**
     * Called when a chunk is promoted to a higher tier.
     * Queues a catch-up session.
     *
     * @param chunkKey packed long chunk position
     * @param oldTier the tier before promotion
     * @param newTier the tier after promotion
     */
    public void onPromotion(long chunkKey, TickTier oldTier, TickTier newTier) {
        // Only promotions start a session. Equal tiers and demotions return here, and so does any
        // move to NONE, because NONE is never higher.
        if (!newTier.isHigherThan(oldTier)) return;

        int missedTicks = estimateMissedTicks(oldTier);
        // The cap only matters if an estimate exceeds it. Today NONE gives exactly 100, so the
        // largest session is 100 ticks.
        int catchUpTicks = Math.min(missedTicks, MAX_CATCH_UP_TICKS);

        if (catchUpTicks <= 0) return;

        // put replaces any running session for this chunk. A second promotion restarts the count
        // instead of adding to it.
        activeSessions.put(chunkKey, new AtomicInteger(catchUpTicks));
        LOGGER.debug("Catch-up started for chunk {}: {} simulated ticks", chunkKey, catchUpTicks);
    }

    /**
     * Processes one server tick's worth of catch-up ticks.
     *
     * @param tickExecutor callback to execute simulated ticks for a chunk
     */
    public void tick(CatchUpTickCallback tickExecutor) {
        // Fast path so that an empty map skips building the forEach lambda pass.
        if (activeSessions.isEmpty()) return;

        // ConcurrentHashMap allows removing entries while forEach is running. Entries removed
        // concurrently by cancel may still be visited once.
        activeSessions.forEach((chunkKey, remaining) -> {
            // Each batch is at most 20 ticks. 60 missed ticks run as 20 + 20 + 20 over three
            // calls, and 100 run over five.
            int toExecute = Math.min(TICKS_PER_SPREAD, remaining.get());
            if (toExecute <= 0) {
                activeSessions.remove(chunkKey, remaining);
                return;
            }

            // A failing batch is logged and still counted as done below. It is not retried, and
            // other chunks keep going.
            try {
                tickExecutor.executeSimulatedTicks(chunkKey, toExecute);
            } catch (Throwable t) {
                LOGGER.error("Catch-up tick failed for chunk {}", chunkKey, t);
            }

            int left = remaining.addAndGet(-toExecute);
            // The count reaches exactly zero only when the session ends, so this removes it on the
            // call that runs the last batch.
            if (left <= 0) {
                activeSessions.remove(chunkKey, remaining);
                LOGGER.debug("Catch-up complete for chunk {}", chunkKey);
            }
        });
    }

    /**
     * Cancels any active catch-up session for a chunk (e.g. if it is unloaded).
     *
     * @param chunkKey packed long chunk position
     */
    public void cancel(long chunkKey) {
        activeSessions.remove(chunkKey);
    }

    /**
     * Returns the number of chunks with active catch-up sessions.
     *
     * @return active session count
     */
    public int activeSessionCount() {
        return activeSessions.size();
    }

    // Estimated number of ticks missed while the chunk sat in the old tier.
    private static int estimateMissedTicks(TickTier oldTier) {
        // The switch covers every TickTier constant, so a new constant will not compile until it
        // gets an estimate here.
        return switch (oldTier) {
            case NONE    -> 100;
            case MINIMAL -> 60;
            case REDUCED -> 20;
            case FULL    -> 0;   // FULL is already max tier
        };
    }

    /**
     * Callback called per catch-up batch to advance simulated ticks for a chunk.
     */
    @FunctionalInterface
    public interface CatchUpTickCallback {
        /**
         * Executes {@code ticks} simulated server ticks for the chunk at {@code chunkKey}.
         *
         * @param chunkKey packed chunk position
         * @param ticks    number of ticks to simulate in this batch
         */
        void executeSimulatedTicks(long chunkKey, int ticks);
    }
}
