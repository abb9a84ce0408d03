package com.qualevel.network;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.function.Consumer;

import net.minecraft.class_243;
import net.minecraft.class_2596;
import net.minecraft.class_2602;

/**
 * Prioritized Chunk Packet Queue.
 * Replaces FIFO dispatch with a distance-based priority queue.
 * Capacity is throttled per tick to prevent traffic spikes, never dropping packets.
 */
public final class PrioritizedChunkPacketQueue {
    /**
     * At most this many packets leave per flush, unless the packet at the head of the queue is
     * starving.
     */
    private static final int MAX_PACKETS_PER_TICK = 10; // Limits packets per tick
    /**
     * Counted in flush calls. A packet queued at counter 5 starts starving at the flush that
     * raises the counter to 206.
     */
    private static final int MAX_AGE_TICKS = 200;       // Anti-starvation threshold (200 ticks)

    /**
     * ageTick holds the counter value at enqueue time, not an elapsed age.
     */
    public record QueuedPacket(
            class_2596<class_2602> packet,
            double distanceSq,
            int ageTick
    ) {}

    private final PriorityQueue<QueuedPacket> queue;
    private class_243 playerPosition;
    private int tickCounter;

    public PrioritizedChunkPacketQueue() {
        this.playerPosition = class_243.field_1353;
        this.tickCounter = 0;
        // Nearest chunk goes first. On equal distance, the packet enqueued at the earlier counter
        // goes first.
        this.queue = new PriorityQueue<>(Comparator
                .comparingDouble(QueuedPacket::distanceSq)
                .thenComparingInt(QueuedPacket::ageTick));
    }

    public void updatePlayerPosition(class_243 currentPos) {
        this.playerPosition = currentPos;
    }

    /**
     * Enqueues a chunk packet with calculated distance priority.
     */
    public void enqueue(int chunkX, int chunkZ, class_2596<class_2602> packet) {
        // Uses the chunk centre, so chunk 2 maps to block 40.
        double worldX = chunkX * 16.0 + 8.0;
        double worldZ = chunkZ * 16.0 + 8.0;
        // The target takes the player's own Y, so height never affects priority. Distance is fixed
        // at enqueue, so later position updates do not reorder packets already queued.
        double distSq = playerPosition.method_1025(new class_243(worldX, playerPosition.field_1351, worldZ));
        queue.add(new QueuedPacket(packet, distSq, tickCounter));
    }

    /**
     * Flushes chunk packets under a fixed budget per tick.
     * Packets exceeding age limits skip the budget constraint to prevent starvation,
     * with zero packet dropping.
     */
    public void flush(Consumer<class_2596<class_2602>> networkDispatcher) {
        // The counter advances before the age check, so this flush counts toward every packet's
        // age.
        tickCounter++;
        int sent = 0;

        while (!queue.isEmpty()) {
            QueuedPacket peek = queue.peek();
            boolean isStarving = (tickCounter - peek.ageTick()) > MAX_AGE_TICKS;

            if (sent >= MAX_PACKETS_PER_TICK && !isStarving) {
                break;
            }

            QueuedPacket toSend = queue.poll();
            if (toSend != null) {
                networkDispatcher.accept(toSend.packet());
                sent++;
            }
        }
    }
}
