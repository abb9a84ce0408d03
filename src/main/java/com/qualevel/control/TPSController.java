package com.qualevel.control;

import com.qualevel.config.AtlasConfig;

/**
 * PID controller mapping current TPS deficit into a resource budget multiplier.
 *
 * <h3>Design</h3>
 * <p>The controller computes:
 * {@code budgetMultiplier = 1.0 - 0.05 * (kp * error + ki * integral + kd * derivative)},
 * clamped to {@code [0.0, 2.0]}, where {@code error = TARGET_TPS - currentTPS} and kp, ki, kd are
 * the live config's pidGainP/I/D, read on each step.</p>
 *
 * <p>When TPS is near {@link #TARGET_TPS}, the multiplier approaches 1.0
 * (full budget). When TPS dips, the multiplier falls, reducing max throughput
 * and worker concurrency.</p>
 */
public final class TPSController {

    private static final double TARGET_TPS = 20.0;
    private static final double INTEGRAL_CLAMP = 20.0;

    private double integral = 0.0;
    private double lastError = 0.0;

    /**
     * Computes the budget multiplier in {@code [0.0, 2.0]} given current TPS.
     *
     * @param currentTPS current recorded ticks per second
     * @return multiplier where 1.0 = normal budget, less = reduce concurrency
     */
    public double computeBudgetMultiplier(double currentTPS) {
        double error = TARGET_TPS - currentTPS;
        // The integral is clamped to ±20 before use, which bounds the ki term to ki × 20.
        integral = Math.clamp(integral + error, -INTEGRAL_CLAMP, INTEGRAL_CLAMP);
        // The derivative is per call, not per second, so it scales with how often this is called.
        double derivative = error - lastError;
        lastError = error;

        AtlasConfig config = AtlasConfig.get();
        double output = config.pidGainP * error + config.pidGainI * integral + config.pidGainD * derivative;
        // With gains 0.5, 0.05 and 0.1, a first call at TPS 15 gives error 5, integral 5 and
        // derivative 5. Output is 2.5 + 0.25 + 0.5 = 3.25, so the multiplier is 1 - 0.1625 =
        // 0.8375.
        double multiplier = 1.0 - output * 0.05; // scale PID output down
        // Values above 1.0 need a negative output, for example a falling error as TPS recovers.
        return Math.clamp(multiplier, 0.0, 2.0);
    }

    /**
     * Resets the integral accumulator and the last error.
     */
    public void reset() {
        integral = 0.0;
        lastError = 0.0;
    }

    public double getLastError() {
        return lastError;
    }

    public double getIntegral() {
        return integral;
    }
}
