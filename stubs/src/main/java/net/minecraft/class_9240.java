// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** StorageKey (RegionStorageInfo). */
public record class_9240(String level, String type) {
}
