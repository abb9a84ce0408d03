// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** DensityFunction. */
public interface class_6910 {
    double method_40464(class_6912 pos);

    /** NoisePos. */
    interface class_6912 {
        int comp_371();

        int comp_372();

        int comp_373();
    }
}
