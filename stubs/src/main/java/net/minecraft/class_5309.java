// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** GenerationShapeConfig. */
public record class_5309(int comp_173, int comp_174, int horizontalSize, int verticalSize) {
    /** Blocks per horizontal cell. */
    public int method_39546() {
        return horizontalSize << 2;
    }

    /** Blocks per vertical cell. */
    public int method_39545() {
        return verticalSize << 2;
    }
}
