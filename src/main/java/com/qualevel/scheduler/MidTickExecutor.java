/*
 * Runs queued critical work on the caller's thread in short passes bounded by a time budget and a
 * task count, using a queue it shares with the scheduler.
 */
package com.qualevel.scheduler;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MidTickExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/MidTick");

    private static final long MINIMUM_BUDGET_NANOS = 50_000L;

    private static final int MAX_TASKS_PER_PASS = 32;

    private final ConcurrentLinkedQueue<Runnable> criticalQueue;

    private volatile long lastExecutionNanos = 0;
    private volatile int lastTasksExecuted = 0;

    public MidTickExecutor(ConcurrentLinkedQueue<Runnable> criticalQueue) {
        this.criticalQueue = criticalQueue;
    }

    public int execute(long budgetNanos) {
        // Budgets under 50 µs run nothing, and an empty queue returns before the last-pass
        // statistics are updated.
        if (budgetNanos < MINIMUM_BUDGET_NANOS) {
            return 0;
        }

        if (criticalQueue.isEmpty()) {
            return 0;
        }

        long startNanos = System.nanoTime();
        long deadline = startNanos + budgetNanos;
        int executed = 0;

        // The deadline is checked only before each task, so one long task can overrun it; with a 1
        // ms budget and 300 µs tasks, four tasks run.
        while (executed < MAX_TASKS_PER_PASS && System.nanoTime() < deadline) {
            Runnable task = criticalQueue.poll();
            if (task == null) {
                break;
            }
            executed++;
            try {
                task.run();
            } catch (Throwable t) {
                // A failure is logged and the pass continues with the next task.
                LOGGER.error("Mid-tick critical task failed", t);
            }
        }

        lastExecutionNanos = System.nanoTime() - startNanos;
        lastTasksExecuted = executed;

        return executed;
    }

    public long getLastExecutionNanos() {
        return lastExecutionNanos;
    }

    public int getLastTasksExecuted() {
        return lastTasksExecuted;
    }
}
