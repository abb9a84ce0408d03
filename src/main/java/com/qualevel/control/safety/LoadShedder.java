/*
 * Moves a shedding level between 0 and 3 based on the reported queue depth. There is a gap between
 * the raise and lower thresholds so the level does not flap. Each evaluateQueue call moves the
 * level at most one step, and the new level's settings go through ConfigOverrides. Only raises
 * emit an AtlasLoadShedEvent.
 */
package com.qualevel.control.safety;

import java.util.concurrent.atomic.AtomicInteger;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.StackTrace;

/**
 * Load Shedding.
 *
 * Hysteresis Scheduler Action during extreme continuous pressure.
 * Evaluates state, drops Background tasks, predictions, etc. Emitting AtlasLoadShedEvent.
 */
public final class LoadShedder {
    private static final int MAX_QUEUE_DEPTH = 10000;
    private static final int RECOVERY_THRESHOLD = 5000; // Hysteresis recovery threshold

    private final AtomicInteger currentShedLevel = new AtomicInteger(0);

    /**
     * For example, a depth of 12000 on three calls climbs to level 3. Depths from 5000 to 10000
     * inclusive then hold it there, and a depth of 4000 steps it down to 2.
     */
    public void evaluateQueue(int currentQueueDepth) {
        if (currentQueueDepth > MAX_QUEUE_DEPTH) {
            increaseSheddingLevel();
        } else if (currentQueueDepth < RECOVERY_THRESHOLD) {
            decreaseSheddingLevel();
        }

        // Depth between recovery threshold and max depth = Hysteresis (no-op)
    }

    /**
     * A call that races another level change fails its compareAndSet and does nothing, with no
     * retry. The cap at 3 keeps applySheddingStrategy from reaching its default branch.
     */
    private void increaseSheddingLevel() {
        int level = this.currentShedLevel.get();
        if (level < 3 && this.currentShedLevel.compareAndSet(level, level + 1)) {
            applySheddingStrategy(level + 1);
            emitEvent(level + 1);
        }
    }

    /**
     * The floor at 0 keeps the level from going negative, and lowering never emits an event.
     */
    private void decreaseSheddingLevel() {
        int level = this.currentShedLevel.get();
        if (level > 0 && this.currentShedLevel.compareAndSet(level, level - 1)) {
            applySheddingStrategy(level - 1);
        }
    }

    /**
     * Level 0 is the only case that sets all three values; levels 1 to 3 each turn background
     * tasks off and add their own restrictions.
     */
    private void applySheddingStrategy(int level) {
        // Level logic:
        // 0: Normal
        // 1: Drop Background Tasks
        // 2: Suspend Predictions
        // 3: Reduce view distance
        switch (level) {
            case 0:
                ConfigOverrides.setBackgroundTasksAllowed(true);
                ConfigOverrides.setEffectivePredictionHorizonTicks(100);
                ConfigOverrides.setViewDistanceReduction(0);
                break;
            case 1:
                ConfigOverrides.setBackgroundTasksAllowed(false);
                break;
            case 2:
                ConfigOverrides.setBackgroundTasksAllowed(false);
                ConfigOverrides.setEffectivePredictionHorizonTicks(0);
                break;
            case 3:
                ConfigOverrides.setBackgroundTasksAllowed(false);
                ConfigOverrides.setEffectivePredictionHorizonTicks(0);
                ConfigOverrides.setViewDistanceReduction(2);
                break;
            default:
                throw new IllegalStateException("Unknown shedding level: " + level);
        }
    }

    /**
     * The event is committed only when its type is enabled in the running JFR recording.
     */
    private void emitEvent(int newLevel) {
        var event = new AtlasLoadShedEvent(newLevel);
        if (event.isEnabled()) event.commit();
    }

    // Nested Events
    @Label("Atlas Load Shedding Triggered")
    @Description("Indicates the chunk scheduler exceeded capacity and dropped non-critical workloads.")
    @Category({"Atlas", "Scheduler", "Safety"})
    @StackTrace(false)
    public static class AtlasLoadShedEvent extends Event {
        // Holds the level just reached, 1 to 3, since only increases create this event.
        @Label("Shedding Level") public final int sheddingLevel;

        public AtlasLoadShedEvent(int sheddingLevel) {
            this.sheddingLevel = sheddingLevel;
        }
    }

    // No-op placeholders for the configuration overrides
    private static final class ConfigOverrides {
        static void setBackgroundTasksAllowed(boolean allowed) {

        }

        static void setEffectivePredictionHorizonTicks(int ticks) {

        }

        static void setViewDistanceReduction(int chunks) {

        }
    }
}
