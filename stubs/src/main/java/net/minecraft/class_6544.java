// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** MultiNoiseUtil. */
public class class_6544 {
    /** MultiNoiseSampler. */
    public static class class_6552 {
    }
}
