package com.qualevel.scheduler;

import com.qualevel.config.AtlasConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PID-controlled background task throttle. Monitors server MSPT and adjusts the number of
 * background chunk generation tasks allowed per tick to maintain a target setpoint.
 *
 * <p>The controller operates as a discrete-time PID loop:
 *   output = Kp * error + Ki * integral(error) + Kd * derivative(error)
 *
 * where the output maps to the number of background tasks allowed per tick. A positive
 * output means we can afford more background work (MSPT headroom exists). A zero or
 * negative output yields a budget of zero.
 *
 * <p>Design constraints:
 * - Integral windup protection via clamping (anti-windup)
 * - Derivative term reacts to the trend of the error, smoothing throttle cycling
 */
public final class PIDThrottleController {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/PIDThrottle");

    /**
     * Error is setpoint minus measured MSPT. At 35 ms it is +10 (headroom); at 60 ms it is -15
     * (overloaded).
     */
    private static final double DEFAULT_SETPOINT_MS = 45.0;    // target MSPT in milliseconds
    /**
     * The integral is clamped after every addition, so two ticks of +15 error leave it at 20, not
     * 30. It never strays more than 20 from zero, so a long overload cannot hold the budget down
     * long after MSPT recovers.
     */
    private static final double INTEGRAL_CLAMP_MIN = -20.0;    // anti-windup bounds
    private static final double INTEGRAL_CLAMP_MAX = 20.0;
    /**
     * Upper bound of the per-tick budget. It is also the budget reported before the first update
     * and after reset, so background work is fully allowed until a measurement arrives.
     */
    private static final int MAX_BACKGROUND_TASKS = 64;

    private final double setpointMs;
    private final double kp, ki, kd;

    // PID state
    private double integral = 0.0;
    /**
     * Starts at zero, so the derivative in the first update equals the whole first error. reset
     * restores this.
     */
    private double lastError = 0.0;

    // Output state
    private volatile int allowedBackgroundTasks = MAX_BACKGROUND_TASKS;

    /**
     * Creates a PID controller with the default MSPT setpoint and gains from the configuration.
     *
     * @param config the Atlas configuration providing PID gains
     */
    public PIDThrottleController(AtlasConfig config) {
        this.setpointMs = DEFAULT_SETPOINT_MS;
        this.kp = config.pidGainP;
        this.ki = config.pidGainI;
        this.kd = config.pidGainD;
    }

    /**
     * Constructor with explicit gains.
     */
    public PIDThrottleController(double kp, double ki, double kd) {
        this.setpointMs = DEFAULT_SETPOINT_MS;
        this.kp = kp;
        this.ki = ki;
        this.kd = kd;
    }

    /**
     * Updates the PID controller with the current MSPT and returns the number of
     * background tasks allowed this tick.
     *
     * @param currentMspt the current measured MSPT in milliseconds
     * @return the number of background chunk tasks allowed to execute this tick
     */
    public int update(double currentMspt) {
        // Error: positive when we have headroom (below setpoint), negative when overloaded
        // We want FEWER background tasks when MSPT is HIGH (above setpoint)
        double error = setpointMs - currentMspt;

        // Integral: accumulate error with anti-windup clamping
        // The integral captures steady-state bias — if MSPT consistently deviates,
        // the integral grows to correct it
        integral = Math.clamp(integral + error, INTEGRAL_CLAMP_MIN, INTEGRAL_CLAMP_MAX);

        // Derivative: rate of change of error
        // Negative derivative means headroom is shrinking = preemptive throttle
        double derivative = error - lastError;
        // Stored only after the derivative is taken. Moving it earlier would make the derivative
        // always zero.
        lastError = error;

        // PID output: combines all three terms
        // Positive → scale up background tasks
        // Negative → scale down (throttle)
        double output = kp * error + ki * integral + kd * derivative;

        // Map output to actual task budget, clamped to [0, MAX_BACKGROUND_TASKS]
        int budget = (int) Math.clamp(output, 0.0, MAX_BACKGROUND_TASKS);

        // Output is clamped to [0, 64] and the cast truncates, so 3.9 gives 3 tasks and any
        // negative output gives 0. Other threads read this through the volatile field.
        allowedBackgroundTasks = budget;
        return budget;
    }

    /**
     * Returns the most recently computed background task budget.
     * Thread-safe: reads a volatile field.
     */
    public int getAllowedBackgroundTasks() {
        return allowedBackgroundTasks;
    }

    /**
     * Returns true if background tasks should be permitted (budget > 0).
     */
    public boolean isBackgroundAllowed() {
        return allowedBackgroundTasks > 0;
    }

    /**
     * Resets PID state.
     */
    public void reset() {
        // Clears the error history along with the integral, so the next derivative does not
        // compare against an error from before the reset.
        integral = 0.0;
        lastError = 0.0;
        allowedBackgroundTasks = MAX_BACKGROUND_TASKS;
    }

    /**
     * Returns the current integral accumulator value (for debugging and monitoring).
     */
    public double getIntegral() {
        return integral;
    }

    /**
     * Returns the last computed error (for debugging).
     */
    public double getLastError() {
        return lastError;
    }

    /**
     * Returns the configured setpoint in milliseconds.
     */
    public double getSetpointMs() {
        return setpointMs;
    }
}
