// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** Direction. */
public enum class_2350 {
    ;

    /** Axis. */
    public enum class_2351 {
        field_11048,
        field_11052,
        field_11051
    }
}
