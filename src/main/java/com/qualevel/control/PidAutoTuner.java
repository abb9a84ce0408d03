/*
 * Tunes PID gains on each call to tune by giving a Gaussian-process regressor the current gains
 * and the negated MSPT variance, then moving to the grid point with the highest expected
 * improvement. A sentinel counts consecutive high-MSPT calls; past five, it resets the gains to
 * defaults and locks tuning for a cooldown. A single mutable PidGains instance holds the state and
 * is returned from every call.
 */
package com.qualevel.control;

import com.qualevel.control.gp.GaussianProcessRegressor;

/**
 * Gaussian-process Bayesian optimization loop to tune kp/ki/kd gains.
 * Includes Emergency Revert logic if MSPT degrades.
 */
public final class PidAutoTuner {

    private static final double MAX_KP = 2.0;
    private static final double MAX_KI = 0.5;
    private static final double MAX_KD = 1.0;
    /**
     * A mean MSPT strictly above this counts as a high call; the sixth consecutive high call
     * triggers the revert.
     */
    private static final double EMERGENCY_MSPT_THRESHOLD = 80.0;
    /**
     * Counted in calls to tune, so the lockout lasts 6000 calls, which is five minutes only if
     * tune runs once per tick.
     */
    private static final int EMERGENCY_COOLDOWN_TICKS = 6000; // 5 minutes (20 ticks/sec * 60 * 5)

    private final GaussianProcessRegressor gp = new GaussianProcessRegressor();
    /**
     * Every call returns and mutates this same object, so callers holding it see later changes.
     */
    private final PidGains currentGains = new PidGains(0.5, 0.05, 0.1);
    private int cooldownTicks = 0;
    private int consecutiveHighMspt = 0;

    public PidGains tune(double recentMsptVariance, double currentMeanMspt) {
        if (cooldownTicks > 0) {
            cooldownTicks--;
            return currentGains; // Lockout active
        }

        // Emergency sentinel
        if (currentMeanMspt > EMERGENCY_MSPT_THRESHOLD) {
            consecutiveHighMspt++;
            if (consecutiveHighMspt > 5) {
                triggerEmergencyRevert();
                return currentGains;
            }
        } else {
            consecutiveHighMspt = 0;
        }

        // Bayesian Optimization roll
        gp.addObservation(new double[]{currentGains.kp, currentGains.ki, currentGains.kd}, -recentMsptVariance);

        // The strict comparison below keeps the first best point on ties; if no candidate beats
        // negative infinity, for example when every value is NaN, the current gains stay.
        double bestEi = Double.NEGATIVE_INFINITY;
        double[] bestCandidate = {currentGains.kp, currentGains.ki, currentGains.kd};

        // Simple grid scan for the candidate with the highest Expected Improvement
        for (double p = 0.1; p <= MAX_KP; p += 0.2) {
            // p walks 0.1, 0.3, …, 1.9 and i walks 0.01, …, 0.46, each staying within its MAX
            // bound.
            for (double i = 0.01; i <= MAX_KI; i += 0.05) {
                for (double d = 0.0; d <= MAX_KD; d += 0.1) {
                    double[] candidate = {p, i, d};
                    double ei = gp.expectedImprovement(candidate);
                    if (ei > bestEi) {
                        bestEi = ei;
                        System.arraycopy(candidate, 0, bestCandidate, 0, 3);
                    }
                }
            }
        }

        currentGains.kp = bestCandidate[0];
        currentGains.ki = bestCandidate[1];
        currentGains.kd = bestCandidate[2];
        return currentGains;
    }

    private void triggerEmergencyRevert() {
        System.err.println("[Atlas PID] Emergency Revert triggered. MSPT critical. Reverting to safe defaults.");
        currentGains.kp = 0.5;
        currentGains.ki = 0.05;
        currentGains.kd = 0.1;
        // consecutiveHighMspt is not cleared here, so a high reading right after the cooldown
        // reverts again at once.
        cooldownTicks = EMERGENCY_COOLDOWN_TICKS;
    }

    public static final class PidGains {
        public double kp;
        public double ki;
        public double kd;

        public PidGains(double kp, double ki, double kd) {
            this.kp = kp;
            this.ki = ki;
            this.kd = kd;
        }
    }
}
