// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** ServerChunkManager. */
public class class_3215 {
}
