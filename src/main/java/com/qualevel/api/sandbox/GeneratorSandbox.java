package com.qualevel.api.sandbox;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.StructuredTaskScope;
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
     * Execute a task with the default timeout in a structured concurrency scope.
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
        // forked.
        if (timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("Timeout must be strictly positive");
        }

        try (var scope = new StructuredTaskScope.ShutdownOnFailure()) {
            // The supplier runs on a thread forked by the scope, not on the caller's thread.
            var subtask = scope.fork(task::get);
            
            try {
                // Wait for scope completion or timeout
                scope.joinUntil(Instant.now().plus(timeout));
                // This must come before subtask.get(). get() throws IllegalStateException unless
                // the subtask completed successfully, so a failure surfaces here first, wrapped in
                // ExecutionException.
                scope.throwIfFailed();
                return new SandboxResult<>(subtask.get(), null, false);
            } catch (TimeoutException e) {
                // Shutdown interrupts the forked thread, so tasks should respond to interruption.
                // The result carries the TimeoutException with timedOut set.
                scope.shutdown();
                return new SandboxResult<>(null, e, true);
            } catch (Throwable t) {
                // Task failures, wrapped exceptions and interruption all end up here as a
                // non-timeout error.
                return new SandboxResult<>(null, t, false);
            }
        }
    }
}
