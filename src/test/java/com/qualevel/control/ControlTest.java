/*
 * Feeds PlayerMovementPredictor the same position twice and checks the first estimate, then the
 * chunk predicted for a player who does not move.
 */
package com.qualevel.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_1923;

import org.junit.jupiter.api.Test;

/** The movement predictor PredictivePrefetcher reads. */
class ControlTest {

    @Test
    void firstUpdateTakesTheMeasuredPosition() {
        PlayerMovementPredictor predictor = new PlayerMovementPredictor();
        predictor.update(1000.0, -500.0);
        assertEquals(1000.0, predictor.getPredictedX());
        assertEquals(-500.0, predictor.getPredictedZ());
        assertEquals(0.0, predictor.getVelocityX());

        // Standing still, the player's own chunk is predicted.
        predictor.update(1000.0, -500.0);
        // Block 1000 gives chunk 62 (1000 / 16 = 62.5) and block -500 gives chunk -32 (-31.25
        // floored, not truncated).
        assertEquals(new class_1923(62, -32), predictor.predictChunks(20, 0)[0]);
    }
}
