// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** TextRenderer: six pixels a character. */
public class class_327 {
    public int method_1727(String text) {
        return text.length() * 6;
    }
}
