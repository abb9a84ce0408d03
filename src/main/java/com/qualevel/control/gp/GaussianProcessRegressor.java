package com.qualevel.control.gp;

/**
 * Implements a Gaussian Process (GP) Regressor with a Matern 5/2 kernel
 * to guide Bayesian Optimization.
 */
public final class GaussianProcessRegressor {

    /**
     * Caps stored observations. Past this, the oldest entry is dropped, so the data is a sliding
     * window of the latest 1000 points.
     */
    private static final int MAX_OBSERVATIONS = 1000;

    // Kernel hyperparameters (Matern 5/2)
    private double lengthScale = 0.5;
    private double signalVariance = 1.0;
    /**
     * Added to the predicted variance so stdDev never falls below 0.1. At an observed point, k is
     * 1, which gives a variance of 0.01 and a stdDev of 0.1.
     */
    private final double noiseVariance = 1e-2;

    // Training data
    private final double[][] xTrain = new double[MAX_OBSERVATIONS][3];
    private final double[] yTrain = new double[MAX_OBSERVATIONS];
    private int nObservations = 0;

    /**
     * Adds an observation to the training set.
     * @param point 3D input point
     * @param target Target value
     */
    public void addObservation(double[] point, double target) {
        if (point.length != 3) throw new IllegalArgumentException("Input must be 3D");

        if (this.nObservations >= MAX_OBSERVATIONS) {
            // Discard oldest, reusing its row for the new point
            double[] oldestRow = this.xTrain[0];
            System.arraycopy(this.xTrain, 1, this.xTrain, 0, MAX_OBSERVATIONS - 1);
            this.xTrain[MAX_OBSERVATIONS - 1] = oldestRow;
            System.arraycopy(this.yTrain, 1, this.yTrain, 0, MAX_OBSERVATIONS - 1);
            // Set to 999 so the write below fills the last slot and the count returns to 1000.
            // Each insert costs O(n) once the buffer is full.
            this.nObservations = MAX_OBSERVATIONS - 1;
        }

        // Copies the values, so later edits to the caller's array leave the stored point
        // unchanged.
        System.arraycopy(point, 0, this.xTrain[this.nObservations], 0, 3);
        this.yTrain[this.nObservations] = target;
        this.nObservations++;
    }

    /**
     * Computes the Matern 5/2 kernel value.
     */
    private double kernel(double[] x1, double[] x2) {
        // Kernel: k = σ²(1+√5r+5r²/3)e^(−√5r), with r the distance scaled by lengthScale. At r=0,
        // k is 1.0. At r=1 (a raw distance of 0.5), k is 4.903·0.107 ≈ 0.524.
        double distSq = 0;
        for (int i = 0; i < 3; i++) {
            double d = (x1[i] - x2[i]) / this.lengthScale;
            distSq += d * d;
        }
        double dist = Math.sqrt(distSq);
        double sqrt5 = Math.sqrt(5.0);

        return this.signalVariance * (1.0 + sqrt5 * dist + (5.0 / 3.0) * distSq) * Math.exp(-sqrt5 * dist);
    }

    /**
     * Expected Improvement (EI) Acquisition Function.
     * @return The expected improvement score for a given candidate point.
     */
    public double expectedImprovement(double[] candidate) {
        if (this.nObservations == 0) return 1.0; // Explore blindly if no data

        // Best means largest, so improvement is measured toward higher targets.
        double bestObservedY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < this.nObservations; i++) {
            if (this.yTrain[i] > bestObservedY) {
                bestObservedY = this.yTrain[i];
            }
        }

        // We do a simplified mean/variance estimation without full Cholesky.
        double weightedSum = 0;
        double weightTotal = 0;
        double minDistance = Double.MAX_VALUE;

        for (int i = 0; i < this.nObservations; i++) {
            double k = kernel(candidate, this.xTrain[i]);
            weightedSum += k * this.yTrain[i];
            weightTotal += k;

            // With signalVariance 1, k lies in (0,1]. The proxy therefore lies in [0,1) and is 0
            // at an observed point.
            double dist = 1.0 - k; // 1 - k used as a distance proxy
            if (dist < minDistance) minDistance = dist;
        }

        // Far points can underflow k to 0. If every weight does, weightTotal is 0 and the mean
        // falls back to 0.
        double meanPred = weightTotal > 0 ? (weightedSum / weightTotal) : 0;
        double varPred = minDistance + this.noiseVariance;

        // stdDev is at least 0.1, so the division below is never by zero. The mean, a weighted
        // average of the targets, is at most bestObservedY, so the score rests mostly on stdDev.
        double stdDev = Math.sqrt(varPred);

        // Z-score
        double z = (meanPred - bestObservedY) / stdDev;

        // EI = stdDev * (z * Phi(z) + phi(z)), with Phi(z) from its logistic approximation; the
        // approximation's error is kept from turning the score negative.
        double phi = Math.exp(-0.5 * z * z) / Math.sqrt(2.0 * Math.PI);
        double cdf = 1.0 / (1.0 + Math.exp(-1.702 * z));
        return Math.max(0.0, stdDev * (z * cdf + phi));
    }
}
