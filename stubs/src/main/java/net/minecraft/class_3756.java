// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** PerlinNoiseSampler: permutation and origin. */
public class class_3756 {
    public final byte[] field_16590;
    public final double field_16591;
    public final double field_16589;
    public final double field_16588;

    public class_3756(byte[] permutation, double originX, double originY, double originZ) {
        this.field_16590 = permutation;
        this.field_16591 = originX;
        this.field_16589 = originY;
        this.field_16588 = originZ;
    }
}
