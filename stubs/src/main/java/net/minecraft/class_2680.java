// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** BlockState. */
public class class_2680 {
    final class_2248 block;
    final int rawId;
    private final int luminance;

    class_2680(class_2248 block, int rawId, int luminance) {
        this.block = block;
        this.rawId = rawId;
        this.luminance = luminance;
    }

    /** Fluid state: empty for every stand-in block. */
    public class_3610 method_26227() {
        return class_3610.EMPTY;
    }

    /** Random ticks. */
    public boolean method_26229() {
        return false;
    }

    /** Luminance. */
    public int method_26213() {
        return luminance;
    }

    /** Transparent to sky light: only air. */
    public boolean method_26216(class_2791 world, class_2338 pos) {
        return this == class_2246.field_10124.method_9564();
    }

    /** Opacity: 0 for air, 15 otherwise. */
    public int method_26193(class_2791 world, class_2338 pos) {
        return method_26216(world, pos) ? 0 : 15;
    }
}
