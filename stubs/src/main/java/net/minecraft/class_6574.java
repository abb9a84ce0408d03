// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** RandomSplitter. */
public interface class_6574 {
    class_5819 method_38418(int x, int y, int z);

    class_5819 method_38995(String hash);

    class_5819 method_60628(long seed);

    void method_39039(StringBuilder info);
}
