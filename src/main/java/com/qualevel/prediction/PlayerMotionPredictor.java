package com.qualevel.prediction;

import net.minecraft.class_243;

/**
 * Motion Prediction Algorithm.
 * Implements:
 * 1. Alpha-Beta Filter (Position & Velocity smoothing)
 * 2. Vector Prediction (Delta-time scaled projection with acceleration)
 * 3. Hysteresis Cancellation (Prevents cache thrashing on direction change)
 */
public final class PlayerMotionPredictor {
    // Hysteresis Constants
    private static final double CANCEL_THRESHOLD_DOT = Math.cos(Math.toRadians(45.0)); // 45-degree angle threshold
    /**
     * Net count needed to cancel. Each update turned more than 45 degrees from the batch velocity
     * adds one, and each other moving update removes one, never going below zero.
     */
    private static final int HYSTERESIS_WINDOW_TICKS = 10;

    // Kinematics state
    private double x, z;           // Predicted smoothed position
    private double vx, vz;         // Predicted smoothed velocity
    private double ax, az;         // Predicted acceleration

    private double lastPredictedVx, lastPredictedVz;
    private int hysteresisCounter;

    public PlayerMotionPredictor(class_243 initialPos) {
        this.x = initialPos.field_1352;
        this.z = initialPos.field_1350;
        this.hysteresisCounter = 0;
    }

    /**
     * Updates motion filters.
     * @param measuredPos The measured position (x, y, z) - using xz for chunk planes
     * @param elapsedTicks The number of elapsed server ticks since last measurement
     */
    public void update(class_243 measuredPos, int elapsedTicks) {
        // Zero or negative gaps are ignored, which also keeps the divisions by dt finite.
        if (elapsedTicks <= 0) return;

        double dt = elapsedTicks;
        double mx = measuredPos.field_1352;
        double mz = measuredPos.field_1350;

        // Bounds check: huge jumps (teleports) reset trackers
        double distSq = (mx - x) * (mx - x) + (mz - z) * (mz - z);
        // A jump over 100 blocks from the smoothed position restarts the state at the measurement,
        // with zero velocity and acceleration, and skips the hysteresis check.
        if (distSq > (100.0 * 100.0)) { // 100 blocks limit
            reset(measuredPos);
            return;
        }

        // 1. Alpha-Beta Filter
        double alpha = 0.6; // Position smoothing alpha (0 to 1)
        double beta = 0.4;  // Velocity smoothing beta (0 to 1)
        double gamma = 0.1; // Acceleration smoothing gamma (0 to 1)

        // Predict position from the current velocity and acceleration
        double predX = x + vx * dt + 0.5 * ax * dt * dt;
        double predZ = z + vz * dt + 0.5 * az * dt * dt;

        // Smooth position
        double newX = predX + alpha * (mx - predX);
        double newZ = predZ + alpha * (mz - predZ);

        // Calculate the position residual against the prediction, as a velocity
        double dx = mx - predX;
        double dz = mz - predZ;
        double obsVx = dx / dt;
        double obsVz = dz / dt;

        // Correct velocity by the scaled position residual
        double newVx = vx + ax * dt + beta * obsVx;
        double newVz = vz + az * dt + beta * obsVz;

        // Correct acceleration by the scaled velocity change
        double obsAx = (newVx - vx - ax * dt) / dt;
        double obsAz = (newVz - vz - az * dt) / dt;
        double newAx = ax + gamma * obsAx;
        double newAz = az + gamma * obsAz;

        this.x = newX;
        this.z = newZ;
        this.vx = newVx;
        this.vz = newVz;
        this.ax = newAx;
        this.az = newAz;

        // 3. Hysteresis & Direction Reversal check
        updateHysteresis();
    }

    private void updateHysteresis() {
        // Calculate unit direction vectors
        double speedSq = vx * vx + vz * vz;
        double lastSpeedSq = lastPredictedVx * lastPredictedVx + lastPredictedVz * lastPredictedVz;

        // Speed squared above 0.01 means above 0.1 blocks per tick. Until
        // markPredictionBatchIssued has run, the baseline is zero and the counter does not move.
        if (speedSq > 0.01 && lastSpeedSq > 0.01) {
            // This is the cosine of the angle to the batch velocity. Below about 0.707, the turn
            // exceeds 45 degrees.
            double dot = (vx * lastPredictedVx + vz * lastPredictedVz) / Math.sqrt(speedSq * lastSpeedSq);
            if (dot < CANCEL_THRESHOLD_DOT) {
                hysteresisCounter++;
            } else {
                hysteresisCounter = Math.max(0, hysteresisCounter - 1);
            }
        }
    }

    /**
     * Checks if previous pregeneration prediction list must be cancelled and flushed.
     */
    public boolean shouldCancelObsoletePredictions() {
        return hysteresisCounter >= HYSTERESIS_WINDOW_TICKS;
    }

    /**
     * Marks the current prediction list as the base baseline for hysteresis.
     */
    public void markPredictionBatchIssued() {
        // Clearing the counter starts the cancel window afresh for every new batch.
        this.lastPredictedVx = vx;
        this.lastPredictedVz = vz;
        this.hysteresisCounter = 0;
    }

    /**
     * The last batch velocity is kept, so the next hysteresis check still compares against it.
     */
    public void reset(class_243 newPos) {
        this.x = newPos.field_1352;
        this.z = newPos.field_1350;
        this.vx = 0;
        this.vz = 0;
        this.ax = 0;
        this.az = 0;
        this.hysteresisCounter = 0;
    }

    /**
     * Vector Projection to calculate future player position.
     */
    public MotionState project(int ticksAhead) {
        double dt = ticksAhead;
        // Polynomial projection: pos(t) = pos + vel * t + 0.5 * acc * t^2
        double px = x + vx * dt + 0.5 * ax * dt * dt;
        double pz = z + vz * dt + 0.5 * az * dt * dt;

        // velocity(t) = vel + acc * t
        double projVx = vx + ax * dt;
        double projVz = vz + az * dt;

        return new MotionState(px, pz, projVx, projVz);
    }

    public record MotionState(double px, double pz, double vx, double vz) {}
}
