// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** IndexedIterable: raw ids of entries. */
public interface class_2359<T> {
    int method_10206(T entry);
}
