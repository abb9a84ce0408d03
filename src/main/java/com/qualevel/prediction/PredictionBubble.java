package com.qualevel.prediction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;

/**
 * Generates a list of chunks residing inside a Prediction Bubble.
 * Shaped as an ellipse stretched along the direction of motion.
 */
public final class PredictionBubble {
    private PredictionBubble() {
        throw new AssertionError("Utility class");
    }

    /**
     * Calculates an aspect-ratio scaled ellipse region based on prediction state.
     *
     * @param state The projected player state
     * @param viewDistance Current server view distance
     * @return List of chunks inside the elliptical prediction bubble
     */
    public static List<class_1923> calculateEllipseChunks(PlayerMotionPredictor.MotionState state, int viewDistance) {
        List<class_1923> predictedChunks = new ArrayList<>();
        
        double speed = Math.sqrt(state.vx() * state.vx() + state.vz() * state.vz());
        // This check also guards the divisions by speed below.
        if (speed < 0.1) {
            // Nearly standing still: no predicted chunks
            return predictedChunks;
        }
        
        // Ellipse dimensions
        double semiMajorX = viewDistance * 1.5 * 16.0; // Major axis along the direction of motion
        double semiMinorZ = viewDistance * 0.5 * 16.0; // Minor axis sideways
        
        // Normalize velocity vectors
        double dirX = state.vx() / speed;
        double dirZ = state.vz() / speed;
        
        // Center of the ellipse projected in front of the player
        double centerX = state.px() + dirX * (semiMajorX * 0.5);
        double centerZ = state.pz() + dirZ * (semiMajorX * 0.5);
        
        // The search box uses the major radius on both axes because the ellipse can point in any
        // direction.
        int minCx = (int) Math.floor((centerX - semiMajorX) / 16.0);
        int maxCx = (int) Math.ceil((centerX + semiMajorX) / 16.0);
        int minCz = (int) Math.floor((centerZ - semiMajorX) / 16.0);
        int maxCz = (int) Math.ceil((centerZ + semiMajorX) / 16.0);

        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Each chunk is tested by its centre block.
                double worldX = cx * 16.0 + 8.0;
                double worldZ = cz * 16.0 + 8.0;
                
                // Translate to ellipse coordinates
                double tx = worldX - centerX;
                double tz = worldZ - centerZ;
                
                // Rotate coordinates into velocity-aligned ellipse geometry
                double rx = tx * dirX + tz * dirZ;
                double rz = -tx * dirZ + tz * dirX;
                
                // Ellipse inequality check
                double normalizedDistSq = (rx * rx) / (semiMajorX * semiMajorX) + (rz * rz) / (semiMinorZ * semiMinorZ);
                if (normalizedDistSq <= 1.0) {
                    predictedChunks.add(new class_1923(cx, cz));
                }
            }
        }
        
        return predictedChunks;
    }
}
