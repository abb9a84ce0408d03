// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** LightType. */
public enum class_1944 {
    field_9284,
    field_9282
}
