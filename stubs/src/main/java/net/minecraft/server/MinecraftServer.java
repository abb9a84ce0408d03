// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft.server;

import net.minecraft.class_3324;

/** The server: its players and the duration of its last 100 ticks, which the host records. */
public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final long[] tickTimes = new long[100];
    private int ticks;

    /** Called by the host after each tick with how long it took. */
    public synchronized void recordTickTime(long nanos) {
        tickTimes[ticks++ % tickTimes.length] = nanos;
    }

    /** Average tick time in nanoseconds. */
    public synchronized long method_54834() {
        int n = Math.min(ticks, tickTimes.length);
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += tickTimes[i];
        }
        return n == 0 ? 0 : sum / n;
    }

    /** Recorded tick times in nanoseconds. */
    public synchronized long[] method_54835() {
        return java.util.Arrays.copyOf(tickTimes, Math.min(ticks, tickTimes.length));
    }

    public class_3324 method_3760() {
        return playerManager;
    }
}
