// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** Random. */
public interface class_5819 {
    class_5819 method_38420();

    class_6574 method_38421();

    void method_43052(long seed);

    int method_43054();

    int method_43048(int bound);

    long method_43055();

    boolean method_43056();

    float method_43057();

    double method_43058();

    double method_43059();
}
