package com.qualevel.scheduler;

import com.qualevel.config.AtlasConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic Adaptive Throttling with PID Auto-Tuning.
 * Analyzes the server's tick time using the Ziegler-Nichols relay test to auto-tune
 * PID coefficients (Kp, Ki, Kd), and adjusts the number of allowed background tasks
 * to maintain a target MSPT budget.
 */
public final class AdaptiveThrottleController {
    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/AdaptiveThrottle");

    private static final int MAX_BACKGROUND_TASKS = 64;

    // PID Coefficients
    private volatile double kp;
    private volatile double ki;
    private volatile double kd;

    // PID state variables
    private double prevError = 0;
    private double prevPrevError = 0;

    // Auto-tuning state (Ziegler-Nichols relay test method)
    private final double targetMspt;
    /**
     * Tuning starts on in both constructors, so the configured or default gains are replaced once
     * tuning completes.
     */
    private boolean tuning = true;
    private double tuningAmplitude = 0;
    private int zeroCrossings = 0;
    /** Updates since the first zero crossing, over which the oscillation period is measured. */
    private int tuningUpdates = 0;

    // Control output limit
    private volatile int allowedBackgroundTasks;

    public AdaptiveThrottleController(AtlasConfig config) {
        this.targetMspt = config.msptPauseBackground; // Re-uses background pause limits as thresholds
        this.kp = config.pidGainP;
        this.ki = config.pidGainI;
        this.kd = config.pidGainD;
        this.allowedBackgroundTasks = config.maxBackgroundTasks;
    }

    /**
     * Fallback constructor with default PID coefficients
     */
    public AdaptiveThrottleController(double targetMspt) {
        this.targetMspt = targetMspt;
        this.kp = 0.5;
        this.ki = 0.01;
        this.kd = 0.1;
        this.allowedBackgroundTasks = AtlasConfig.get().maxBackgroundTasks;
    }

    private int getMaxBackgroundTasks() {
        return AtlasConfig.get().maxBackgroundTasks;
    }

    /**
     * Updates tick error, computes PID/Auto-Tune output, and adjusts the allowed background count.
     *
     * @param currentMspt Current tick processing time
     * @return The new allowed background task limit
     */
    public int update(double currentMspt) {
        // Positive when ticks run faster than the target, which raises the allowance.
        double error = targetMspt - currentMspt;
        double output = 0;

        if (tuning) {
            // Ziegler-Nichols Relay Cycle Auto-Tuning
            output = autoTune(error);
        } else {
            // Incremental (velocity-form) PID:
            // du = Kp * (e - e1) + Ki * e + Kd * (e - 2 * e1 + e2)
            double pTerm = kp * (error - prevError);
            double iTerm = ki * error;
            double dTerm = kd * (error - 2 * prevError + prevPrevError);
            
            output = pTerm + iTerm + dTerm;
            
            // Clamp PID output to bounds
            output = Math.max(-1.0, Math.min(1.0, output)); // -1 to +1
        }

        // Update state variables
        prevPrevError = prevError;
        prevError = error;

        // Scale back to adjusted background task counts
        // Output multiplier +1 adds 8 tasks, -1 removes 8
        int adjustment = (int) Math.round(output * 8.0);
        // The upper bound is re-read from config on every update, so a lowered limit applies at
        // once.
        allowedBackgroundTasks = Math.clamp(allowedBackgroundTasks + adjustment, 0, getMaxBackgroundTasks());

        return allowedBackgroundTasks;
    }

    private double autoTune(double error) {
        // Run short relay toggles to compute ultimate gain (Ku) and period (Tu)
        double relayOutput = error > 0 ? 1.0 : -1.0;
        if (zeroCrossings > 0) tuningUpdates++;
        // Detects a sign change between updates. prevError starts at zero, so the first update
        // never counts.
        if (prevError * error < 0) {
            // Zero-crossing occurred
            zeroCrossings++;
            tuningAmplitude = Math.max(tuningAmplitude, Math.abs(error));
            
            if (zeroCrossings >= 6) { // After 3 complete oscillations, compute PID values
                // Compute ultimate gain Ku and ultimate period Tu
                double ku = 4.0 / (Math.PI * Math.max(0.1, tuningAmplitude));
                // The first and the sixth crossing are five half periods apart, so Tu is the
                // updates between them times 2/5.
                double tu = 2.0 * tuningUpdates / (zeroCrossings - 1);

                // Standard PID Ziegler-Nichols rules
                kp = 0.6 * ku;
                ki = 2.0 * kp / tu;
                kd = kp * tu / 8.0;
                
                tuning = false;
                LOGGER.info("Dynamic PID Tuning Complete: Kp={}, Ki={}, Kd={}", 
                            String.format("%.3f", kp), String.format("%.3f", ki), String.format("%.3f", kd));
            }
        } else {
            tuningAmplitude = Math.max(tuningAmplitude, Math.abs(error));
        }
        return relayOutput;
    }

    /**
     * Gets the current limit of background tasks allowed to run in parallel.
     */
    public int getAllowedBackgroundTasks() {
        return allowedBackgroundTasks;
    }

    public boolean isTuning() {
        return tuning;
    }
}
