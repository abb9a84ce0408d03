// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** ChunkHolder. */
public class class_3193 {
    private final class_1923 pos;

    public class_3193(class_1923 pos) {
        this.pos = pos;
    }

    public class_1923 method_60473() {
        return pos;
    }
}
