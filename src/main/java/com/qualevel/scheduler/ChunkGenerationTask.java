/*
 * Wraps one unit of chunk generation work as a fork-join action that runs at most once and tracks
 * its state, metrics and completion. compute moves the state from PENDING to RUNNING before
 * running the work and records COMPLETED or FAILED. It then always notifies dependents and runs
 * the completion callback. Dependencies are counted: addDependency raises the counter, and each
 * finished prerequisite lowers it through onDependencyComplete, which submits the task to the pool
 * by priority once the count reaches zero.
 */
package com.qualevel.scheduler;

import com.qualevel.control.MetricsCollector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_1923;
import net.minecraft.class_2806;

public final class ChunkGenerationTask extends RecursiveAction implements Comparable<ChunkGenerationTask> {

    public enum TaskState {
        PENDING, RUNNING, COMPLETED, FAILED
    }

    private final long key;
    private final class_1923 position;
    private final class_2806 targetStatus;
    private final ChunkPriority priority;
    private final Runnable work;
    private final AtomicReference<TaskState> state = new AtomicReference<>(TaskState.PENDING);
    /**
     * Set at construction, so the time sent to metrics covers queue waiting as well as the work
     * itself.
     */
    private final long createdAtNanos;

    /**
     * Taken from the status footprint; a null or unlisted status gives 0 for both radii.
     */
    private final int readRadius;
    private final int writeRadius;

    private final AtomicInteger remainingDeps;
    private final List<ChunkGenerationTask> dependents = new CopyOnWriteArrayList<>();

    private final AtomicReference<Runnable> onComplete = new AtomicReference<>();

    /**
     * Recorded by onDependencyComplete and used, when this task finishes, to submit its
     * dependents; stays null for a task never reached that way.
     */
    private volatile AtlasThreadPoolManager poolManagerRef;

    /** Receives the status and the time since creation once the work completes; may be null. */
    private volatile MetricsCollector metrics;

    public ChunkGenerationTask(class_1923 position, class_2806 targetStatus,
            ChunkPriority priority, Runnable work) {
        this.position = position;
        this.targetStatus = targetStatus;
        this.priority = priority;
        this.work = work;
        this.createdAtNanos = System.nanoTime();

        ChunkStatusDependencies.StatusFootprint footprint = ChunkStatusDependencies.getFootprint(targetStatus);
        this.readRadius = footprint.readRadius();
        this.writeRadius = footprint.writeRadius();

        // Starts at zero, so a task given no addDependency calls counts as ready.
        this.remainingDeps = new AtomicInteger(0);

        // A task without a target status uses 0 in the status bits of the key
        this.key = position.method_8324() << 8
                | (targetStatus == null ? 0 : targetStatus.method_16559() & 0xFF);
    }

    @Override
    protected void compute() {
        // A second call, such as the duplicate CRITICAL submission, returns here without running
        // the work again.
        if (!state.compareAndSet(TaskState.PENDING, TaskState.RUNNING)) {
            return;
        }

        try {
            work.run();
            state.set(TaskState.COMPLETED);
            MetricsCollector m = metrics;
            if (m != null) {
                // String.valueOf turns a null target status into the text "null".
                m.recordChunkGenerated(String.valueOf(targetStatus), System.nanoTime() - createdAtNanos);
            }
        } catch (Throwable t) {
            state.set(TaskState.FAILED);
            completeExceptionally(t);
            // Rethrown so that a caller running compute as a plain runnable, which never joins
            // this task, still sees the failure.
            throw t;
        } finally {
            // In finally so dependents and the completion callback run after failure as well as
            // success; the scheduler's depth counters rely on this callback.
            notifyDependents();

            Runnable callback = onComplete.get();
            if (callback != null) {
                callback.run();
            }
        }
    }

    public void setOnComplete(Runnable callback) {
        onComplete.set(callback);
    }

    public void setMetrics(MetricsCollector metrics) {
        this.metrics = metrics;
    }

    public void addDependency() {
        remainingDeps.incrementAndGet();
    }

    public void addDependent(ChunkGenerationTask dependent) {
        dependents.add(dependent);
    }

    public void onDependencyComplete(AtlasThreadPoolManager poolManager) {
        this.poolManagerRef = poolManager;
        if (remainingDeps.decrementAndGet() == 0) {
            // Only the call that brings the count to exactly zero submits, so the task is queued
            // once even if prerequisites finish concurrently.
            poolManager.submitByPriority(priority, this::compute);
        }
    }

    private void notifyDependents() {
        for (ChunkGenerationTask dependent : dependents) {
            AtlasThreadPoolManager pm = poolManagerRef;
            if (pm != null) {
                dependent.onDependencyComplete(pm);
            } else {
                // With no pool manager recorded, the dependent's count still drops, but the
                // dependent is not submitted here.
                dependent.remainingDeps.decrementAndGet();
            }
        }
    }

    public boolean isReady() {
        return remainingDeps.get() == 0 && state.get() == TaskState.PENDING;
    }

    @Override
    public int compareTo(ChunkGenerationTask other) {
        // A lower ordinal sorts first, so CRITICAL precedes IDLE; equal priorities order by
        // creation time, oldest first.
        int priorityCompare = Integer.compare(this.priority.ordinal(), other.priority.ordinal());
        if (priorityCompare != 0)
            return priorityCompare;
        return Long.compare(this.createdAtNanos, other.createdAtNanos);
    }

    /**
     * Holds the position's method_8324 value shifted above the low 8 bits, which hold the target
     * status's method_16559 value masked to one byte, or 0 with no status.
     */
    public long getKey() {
        return key;
    }

    public class_1923 getPosition() {
        return position;
    }

    public class_2806 getTargetStatus() {
        return targetStatus;
    }

    public ChunkPriority getPriority() {
        return priority;
    }

    public TaskState getTaskState() {
        return state.get();
    }

    public int getReadRadius() {
        return readRadius;
    }

    public int getWriteRadius() {
        return writeRadius;
    }

    public int getRemainingDeps() {
        return remainingDeps.get();
    }
}
