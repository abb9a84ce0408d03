package com.qualevel.control;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;

/**
 * Per-player Kalman filter for movement prediction.
 *
 * <h3>State Model</h3>
 * <p>[posX, posZ, velX, velZ] at constant-velocity assumption.
 * Predicted position = current + velocity * dt (dt = 1/20s = 50ms per tick).</p>
 */
public final class PlayerMovementPredictor {

    // State: [posX, posZ, velX, velZ]
    private static final double DT = 0.05; // 50ms per tick

    /**
     * The state starts at zero; the first update takes the measured position as it is, with zero
     * velocity.
     */
    private final double[] state = new double[4];
    private final double[][] covariance = new double[4][4];
    private boolean initialized;

    // Process noise: how much we expect velocity to change unpredictably
    private static final double PROCESS_NOISE = 0.5;
    // Measurement noise: position measurement uncertainty (blocks)
    private static final double MEASUREMENT_NOISE = 1.0;

    public PlayerMovementPredictor() {
        // Initialize covariance to the identity
        for (int i = 0; i < 4; i++) {
            covariance[i][i] = 1.0;
        }
    }

    /**
     * Updates the Kalman filter with a new position measurement.
     *
     * @param measuredX measured X position
     * @param measuredZ measured Z position
     */
    public void update(double measuredX, double measuredZ) {
        if (!initialized) {
            state[0] = measuredX;
            state[1] = measuredZ;
            initialized = true;
            return;
        }

        // Predict step
        double predX = state[0] + state[2] * DT;
        double predZ = state[1] + state[3] * DT;

        // Innovation (measurement residual)
        double innovX = measuredX - predX;
        double innovZ = measuredZ - predZ;

        // Kalman gain (simplified: diagonal covariance)
        double kalmanGainPos = covariance[0][0] / (covariance[0][0] + MEASUREMENT_NOISE);
        double kalmanGainVel = covariance[2][2] / (covariance[2][2] + MEASUREMENT_NOISE);

        // Update state
        state[0] = predX + kalmanGainPos * innovX;
        state[1] = predZ + kalmanGainPos * innovZ;
        // The residual is turned into a velocity (divided by DT) and damped by 0.1. A 1-block
        // residual at gain 0.5 adds 20 × 0.5 × 0.1 = 1 block/s.
        state[2] = state[2] + kalmanGainVel * (innovX / DT) * 0.1;
        state[3] = state[3] + kalmanGainVel * (innovZ / DT) * 0.1;

        // Update covariance
        for (int i = 0; i < 4; i++) {
            // From the identity, each diagonal term becomes 0.5 × 1 + 0.5 = 1. So the diagonal
            // stays 1.0 and both gains stay 0.5 on every update. Off-diagonal terms are never
            // touched.
            covariance[i][i] = (1.0 - kalmanGainPos) * covariance[i][i] + PROCESS_NOISE;
        }
    }

    /**
     * Predicts the chunks that will be needed in the next K ticks.
     *
     * @param ticksAhead number of ticks to look ahead
     * @param radius     chunk radius to preload around predicted position
     * @return array of predicted chunk positions, nearest first
     */
    public class_1923[] predictChunks(int ticksAhead, int radius) {
        // DT × ticksAhead is seconds ahead: 20 ticks projects 1 second.
        double predX = state[0] + state[2] * DT * ticksAhead;
        double predZ = state[1] + state[3] * DT * ticksAhead;

        // Flooring before the arithmetic shift keeps negative positions in the right chunk: -1
        // gives -1, -17 gives -2.
        int cx = (int) Math.floor(predX) >> 4;
        int cz = (int) Math.floor(predZ) >> 4;

        // Generate chunks within circular radius around predicted position
        List<class_1923> chunks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // This keeps a disc, not a square: radius 2 gives 13 chunks and radius 0 gives 1.
                // A negative radius gives an empty array.
                if (dx * dx + dz * dz <= radius * radius) {
                    chunks.add(new class_1923(cx + dx, cz + dz));
                }
            }
        }

        // Sort by distance from predicted position
        chunks.sort((a, b) -> {
            int distA = (a.field_9181 - cx) * (a.field_9181 - cx) + (a.field_9180 - cz) * (a.field_9180 - cz);
            int distB = (b.field_9181 - cx) * (b.field_9181 - cx) + (b.field_9180 - cz) * (b.field_9180 - cz);
            return Integer.compare(distA, distB);
        });

        return chunks.toArray(class_1923[]::new);
    }

    public double getPredictedX() { return state[0]; }

    public double getPredictedZ() { return state[1]; }

    public double getVelocityX() { return state[2]; }

    public double getVelocityZ() { return state[3]; }
}
