package com.qualevel.api.sandbox;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Isolates execution of generator methods with a timeout.
 */
public final class GeneratorSandbox {
    
    /**
     * Used by the two-argument execute overload.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofMillis(500);
    
    private GeneratorSandbox() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError("Utility class");
    }
    
    public record SandboxResult<T>(T value, Throwable error, boolean timedOut) {
        /**
         * A task that returns null still counts as a success, with a null value.
         */
        public boolean isSuccess() { return error == null && !timedOut; }
    }
    
    /**
     * Execute a task with the default timeout on its own virtual thread.
     */
    public static <T> SandboxResult<T> execute(String generatorId, Supplier<T> task) {
        return execute(generatorId, task, DEFAULT_TIMEOUT);
    }
    
    /**
     * Execute a task with a custom timeout.
     */
    public static <T> SandboxResult<T> execute(String generatorId, Supplier<T> task, Duration timeout) {
        Objects.requireNonNull(generatorId, "Generator ID cannot be null");
        Objects.requireNonNull(task, "Task supplier cannot be null");
        Objects.requireNonNull(timeout, "Timeout cannot be null");
        
        // A zero or negative timeout would expire at once, so it is rejected before any task is
        // started.
        if (timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("Timeout must be strictly positive");
        }

        // Closing the executor waits until the task's thread has ended.
        try (var executor = Executors.newVirtualThreadPerTaskExecutor()) {
            // The supplier runs on a virtual thread, not on the caller's thread.
            Future<T> future = executor.submit(task::get);
            
            try {
                // Wait for the result or timeout (convert saturates huge timeouts). A failure of
                // the task surfaces here, wrapped in ExecutionException.
                return new SandboxResult<>(future.get(TimeUnit.NANOSECONDS.convert(timeout), TimeUnit.NANOSECONDS), null, false);
            } catch (TimeoutException e) {
                // cancel(true) interrupts the task's thread, so tasks should respond to
                // interruption. The result carries the TimeoutException with timedOut set.
                future.cancel(true);
                return new SandboxResult<>(null, e, true);
            } catch (Throwable t) {
                // Task failures, wrapped exceptions and interruption all end up here as a
                // non-timeout error.
                return new SandboxResult<>(null, t, false);
            }
        }
    }
}
