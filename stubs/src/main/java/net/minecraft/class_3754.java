// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** NoiseChunkGenerator. */
public class class_3754 {
}
