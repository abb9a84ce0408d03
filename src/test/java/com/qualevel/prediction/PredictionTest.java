/*
 * Feeds PlayerMotionPredictor one position per update. After 30 updates moving 1 block each along
 * x, the velocity settles near 1 and a 20-step projection lands near x + 20. After 30 updates
 * standing still, the velocity decays near 0 and the projection stays at x.
 */
package com.qualevel.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

/** The motion predictor's projection for a player who walks, then stops. */
class PredictionTest {

    @Test
    void velocitySettlesWhileWalkingAndDecaysWhenStopped() {
        PlayerMotionPredictor predictor = new PlayerMotionPredictor(new class_243(0, 64, 0));
        double x = 0;
        for (int i = 0; i < 30; i++) {
            x += 1.0;
            predictor.update(new class_243(x, 64, 0), 1);
        }
        assertEquals(1.0, predictor.project(0).vx(), 0.05);
        assertEquals(x + 20, predictor.project(20).px(), 2.0);

        for (int i = 0; i < 30; i++) {
            predictor.update(new class_243(x, 64, 0), 1);
        }
        assertEquals(0.0, predictor.project(0).vx(), 0.05);
        assertEquals(x, predictor.project(20).px(), 2.0);
    }
}
