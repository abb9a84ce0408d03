// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** GameOptions. */
public class class_315 {
    public boolean field_1842;
}
