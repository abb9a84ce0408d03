// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** VoxelShape: a unit cube in the stand-in. */
public abstract class class_265 {
    protected class_265(class_251 voxels) {
    }

    public double method_1091(class_2350.class_2351 axis) {
        return 0.0;
    }

    public double method_1105(class_2350.class_2351 axis) {
        return 1.0;
    }
}
