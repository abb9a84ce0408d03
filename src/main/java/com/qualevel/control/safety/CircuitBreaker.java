/*
 * Counts failures per named subsystem and gates work through three states held atomically: CLOSED
 * grants permission, OPEN refuses until the reset timeout passes, and HALF_OPEN has let one trial
 * through. Callers ask tryAcquirePermission before doing work, then report with recordSuccess or
 * recordFailure. A CLOSED-to-OPEN trip informs EmergencyMode, and once emergency mode is active
 * every breaker refuses.
 */
package com.qualevel.control.safety;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Per-Subsystem Failure Handling.
 *
 * Implements a standard failure-counting CircuitBreaker pattern.
 * Once the threshold is reached, the breaker opens, rejecting requests
 * immediately until the reset timeout elapses.
 */
public final class CircuitBreaker {
    private static final int DEFAULT_FAILURE_THRESHOLD = 10;
    private static final long DEFAULT_RESET_TIMEOUT_MS = 30000;

    public enum State {

        CLOSED,
        OPEN,
        HALF_OPEN

    }

    private final String subsystemName;
    private final int failureThreshold;
    private final long resetTimeoutMs;

    private final AtomicReference<State> currentState = new AtomicReference<>(State.CLOSED);
    private final AtomicInteger failureCount = new AtomicInteger(0);
    private volatile long lastFailureTime = 0L;

    public CircuitBreaker(String subsystemName) {
        this(subsystemName, DEFAULT_FAILURE_THRESHOLD, DEFAULT_RESET_TIMEOUT_MS);
    }

    public CircuitBreaker(String subsystemName, int failureThreshold, long resetTimeoutMs) {
        this.subsystemName = subsystemName;
        this.failureThreshold = failureThreshold;
        this.resetTimeoutMs = resetTimeoutMs;
    }

    /**
     * With the default 30000 ms timeout, a breaker whose last failure was at time t refuses until
     * t+30001. After that, the compareAndSet lets exactly one caller win the HALF_OPEN trial, and
     * concurrent callers get false.
     */
    public boolean tryAcquirePermission() {
        if (EmergencyMode.isActive()) return false;

        var state = this.currentState.get();
        if (state == State.CLOSED) return true;

        if (state == State.OPEN) {
            long now = System.currentTimeMillis();
            if (now - this.lastFailureTime > this.resetTimeoutMs) {

                // Transition to HALF_OPEN to allow a single test request
                return this.currentState.compareAndSet(State.OPEN, State.HALF_OPEN);
            }
            return false;
        }

        return false; // HALF_OPEN blocks others until success
    }

    public void recordSuccess() {
        var state = this.currentState.get();
        if (state == State.HALF_OPEN) {
            this.currentState.set(State.CLOSED);
            this.failureCount.set(0); // Reset count
        } else if (state == State.CLOSED) {
            this.failureCount.set(0);
        }
    }

    /**
     * Failures must be consecutive to trip the breaker, because any success while CLOSED resets
     * the count; with a threshold of 10, the tenth failure in a row opens it. Every call stamps
     * lastFailureTime, so failures reported while OPEN delay reopening, and a HALF_OPEN failure
     * reopens the breaker for a fresh timeout.
     */
    public void recordFailure() {
        var state = this.currentState.get();
        this.lastFailureTime = System.currentTimeMillis();

        if (state == State.CLOSED) {
            if (this.failureCount.incrementAndGet() >= this.failureThreshold) {
                if (this.currentState.compareAndSet(State.CLOSED, State.OPEN)) {
                    EmergencyMode.notifySubsystemFailure(this.subsystemName);
                }
            }
        } else if (state == State.HALF_OPEN) {
            this.currentState.set(State.OPEN);
        }
    }

    public State getState() {
        return this.currentState.get();
    }
}
