// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** WorldChunk. */
public class class_2818 extends class_2791 {
    private final class_2826[] sections;
    private final long inhabitedTime;

    public class_2818(class_1923 pos, class_2826[] sections, long inhabitedTime) {
        super(pos);
        this.sections = sections;
        this.inhabitedTime = inhabitedTime;
    }

    public class_2826[] method_12006() {
        return sections;
    }

    public long method_12033() {
        return inhabitedTime;
    }

    /** Lowest section index. */
    public int method_32891() {
        return method_31607() >> 4;
    }
}
