// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** NbtCompound (no entries in the stand-in). */
public class class_2487 {
}
