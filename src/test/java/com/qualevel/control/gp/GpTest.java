/*
 * Gives a GaussianProcessRegressor two observations of three-gain vectors and compares the
 * expected improvement at an observed point with that at a distant one.
 */
package com.qualevel.control.gp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Expected improvement as PidAutoTuner scans its candidate gains. */
class GpTest {

    @Test
    void unexploredGainsScoreAboveObservedOnes() {
        GaussianProcessRegressor gp = new GaussianProcessRegressor();
        gp.addObservation(new double[]{0.5, 0.05, 0.1}, -4.0);
        gp.addObservation(new double[]{0.1, 0.01, 0.0}, -2.0);

        // Scored at exactly the second observation, whose measured value is -2.0.
        double observed = gp.expectedImprovement(new double[]{0.1, 0.01, 0.0});
        // A gain vector far from both observations must score positive and above the point already
        // measured.
        double unexplored = gp.expectedImprovement(new double[]{1.9, 0.46, 1.0});
        assertTrue(unexplored > 0, "improvement " + unexplored);
        assertTrue(unexplored > observed, unexplored + " > " + observed);
    }
}
