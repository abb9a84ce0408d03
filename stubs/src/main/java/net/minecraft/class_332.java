// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** DrawContext: draws nothing in the stand-in. */
public class class_332 {
    public int method_51421() {
        return 0;
    }

    public int method_51443() {
        return 0;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        return x;
    }
}
