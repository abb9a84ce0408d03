// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** Blocks. */
public class class_2246 {
    public static final class_2248 field_10124 = new class_2248(0);
}
