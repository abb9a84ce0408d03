// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** OptionalChunk: a chunk or an error. */
public record class_9259<T>(T chunk, String error) {
}
