/*
 * Tracks each player's recent horizontal positions, fits a straight-line velocity to them, and
 * when the fit is steady and fast enough submits chunks ahead of the player to the scheduler with
 * an empty callback. tick drives everything. It records one sample per player per call and reads
 * the speed, heading and confidence that recordPosition has just recomputed. It then fans out a
 * cone of chunk positions and finally drops trajectories for players missing from the list.
 */
package com.qualevel.generation.predictive;

import com.qualevel.scheduler.ChunkGenerationScheduler;
import com.qualevel.scheduler.ChunkPriority;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_2806;
import net.minecraft.class_3222;

public final class PredictiveGenerationEngine {

    /**
     * Twenty samples form the ring buffer that each regression runs over; 256 is the squared jump
     * (16 units) that counts as a teleport.
     */
    private static final int HISTORY_SIZE              = 20;
    private static final double TELEPORT_THRESHOLD_SQ  = 256.0;
    private static final double MIN_SPEED_FOR_PREDICTION = 0.5;
    private static final int MAX_PREDICT_CHUNKS        = 32;

    private final ConcurrentHashMap<UUID, PlayerTrajectory> trajectories = new ConcurrentHashMap<>();

    /**
     * Runs one prediction cycle for all connected players.
     *
     * @param players   Online players.
     * @param scheduler The {@link ChunkGenerationScheduler} to submit predictions to.
     */
    public void tick(List<class_3222> players, ChunkGenerationScheduler scheduler) {
        Set<UUID> activePlayers = new HashSet<>(players.size());

        for (var player : players) {
            var uuid = player.method_5667();
            activePlayers.add(uuid);
            var traj = trajectories.computeIfAbsent(uuid, k -> new PlayerTrajectory());
            traj.recordPosition(player.method_23317(), player.method_23321());

            // Example: a player moving exactly along +x fits x perfectly (r2x = 1) while z never
            // varies, so r2z falls back to 0 and confidence is 0.5, which still passes the 0.4
            // gate.
            if (traj.confidence < 0.4 || traj.speed < MIN_SPEED_FOR_PREDICTION) continue;

            // Estimate how many chunks ahead we're confident about
            var predictChunks = (int) Math.min(traj.speed * 10, MAX_PREDICT_CHUNKS);
            if (predictChunks < 2) continue;

            // Submit predictions for the cone of probable destinations
            var angle = Math.atan2(traj.predictedDz, traj.predictedDx);
            var spread = Math.PI / 4.0; // 45-degree spread cone

            var current = player.method_31476();
            for (int dist = 1; dist <= predictChunks; dist++) {
                // Sample points along the arc at this distance
                int width = Math.max(1, dist / 3); // wider arc at distance
                // Each ring holds 2*width+1 points spread evenly out to ±45 degrees; at dist 7 the
                // width is 2, giving offsets of -45, -22.5, 0, 22.5 and 45 degrees. Casting
                // truncates toward zero, so nearby points can land on the same chunk and be
                // submitted more than once.
                for (int w = -width; w <= width; w++) {
                    double specificAngle = angle + (spread * w / Math.max(1, width));
                    int cx = current.field_9181 + (int) (dist * Math.cos(specificAngle));
                    int cz = current.field_9180 + (int) (dist * Math.sin(specificAngle));

                    // Higher priority for chunks closer in path
                    ChunkPriority mappedPriority = (dist < 4) ? ChunkPriority.NORMAL : ChunkPriority.BACKGROUND;

                    scheduler.submit(
                        new class_1923(cx, cz),
                        class_2806.field_12803,
                        mappedPriority,
                        () -> {} // empty callback -- just warms terrain generation
                    );
                }
            }
        }

        // Trims only when the map holds more entries than this call's players, removing any
        // trajectory whose player is absent from the list.
        if (trajectories.size() > activePlayers.size()) {
            trajectories.keySet().retainAll(activePlayers);
        }
    }

    private static final class PlayerTrajectory {
        private final double[] xHistory = new double[HISTORY_SIZE];
        private final double[] zHistory = new double[HISTORY_SIZE];
        private int writeIdx = 0;

        volatile double predictedDx, predictedDz;
        volatile double speed;
        volatile double confidence;

        /**
         * The ring slot is writeIdx modulo 20; writeIdx keeps counting past 20 so the
         * oldest-to-newest order can be rebuilt from it.
         */
        void recordPosition(double x, double z) {
            // Detect teleports
            if (writeIdx > 0) {
                int lastIdx = (writeIdx - 1) % HISTORY_SIZE;
                double dx = x - xHistory[lastIdx];
                double dz = z - zHistory[lastIdx];
                if (dx * dx + dz * dz > TELEPORT_THRESHOLD_SQ) {
                    // Restarting at 0 discards the old path, so this sample becomes the first of a
                    // new history and predictions stay off until four more samples arrive.
                    writeIdx = 0; // reset history on teleport
                }
            }

            xHistory[writeIdx % HISTORY_SIZE] = x;
            zHistory[writeIdx % HISTORY_SIZE] = z;
            writeIdx++;

            recalculatePrediction();
        }

        private void recalculatePrediction() {
            // With fewer than five samples there is no prediction: speed and confidence are zeroed
            // so tick skips the player, while the last heading is left as it was.
            if (writeIdx < 5) {
                confidence = 0.0;
                speed      = 0.0;
                return;
            }

            int n = Math.min(writeIdx, HISTORY_SIZE);

            // Fit a linear regression: position = base_pos + velocity * t
            // where t = 0, 1, 2, ..., n-1

            double sumT = 0, sumX = 0, sumZ = 0, sumTX = 0, sumTZ = 0, sumTT = 0;

            for (int i = 0; i < n; i++) {
                // Walks the last n samples oldest first, giving t = 0 to the oldest; with writeIdx
                // 23 and n 20 this reads slots 3..19 and then 0..2.
                int idx = (writeIdx - n + i) % HISTORY_SIZE;
                sumT  += i;
                sumX  += xHistory[idx];
                sumZ  += zHistory[idx];
                sumTX += i * xHistory[idx];
                sumTZ += i * zHistory[idx];
                sumTT += i * i;
            }

            // The least-squares slope denominator is n*Σt² − (Σt)²; for n = 5, Σt = 10 and Σt² =
            // 30 give 150 − 100 = 50, and it is positive for every n of 2 or more.
            double denom = n * sumTT - sumT * sumT;
            if (Math.abs(denom) < 1e-10) {
                predictedDx = 0; predictedDz = 0; speed = 0; confidence = 0;
                return;
            }

            // Slopes are velocity per sample on each axis; speed is their length, and the heading
            // used by tick is atan2 of them.
            double dx = (n * sumTX - sumT * sumX) / denom; // velocity X
            double dz = (n * sumTZ - sumT * sumZ) / denom; // velocity Z

            predictedDx = dx;
            predictedDz = dz;
            speed = Math.sqrt(dx * dx + dz * dz);

            var meanX = sumX / n;
            var meanZ = sumZ / n;
            double ssResX = 0, ssTotX = 0, ssResZ = 0, ssTotZ = 0;

            for (int i = 0; i < n; i++) {
                // Analytical computation of best-fit position at time i
                double fitX = (sumX - dx * sumT) / n + dx * i;
                double fitZ = (sumZ - dz * sumT) / n + dz * i;
                int    idx  = (writeIdx - n + i) % HISTORY_SIZE;

                double rx = xHistory[idx] - fitX;
                double rz = zHistory[idx] - fitZ;

                ssResX += rx * rx;
                ssResZ += rz * rz;

                double tx = xHistory[idx] - meanX;
                double tz = zHistory[idx] - meanZ;
                ssTotX += tx * tx;
                ssTotZ += tz * tz;
            }

            // R² is taken per axis; an axis with no variance scores 0 instead of dividing by zero.
            double r2x = ssTotX > 0 ? (1.0 - ssResX / ssTotX) : 0.0;
            double r2z = ssTotZ > 0 ? (1.0 - ssResZ / ssTotZ) : 0.0;

            // Averaging the two axes and clamping to [0,1] keeps noisy fits with a negative R² at
            // 0.
            confidence = Math.max(0.0, Math.min(1.0, (r2x + r2z) / 2.0));
        }
    }
}
