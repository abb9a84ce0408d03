// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

import java.nio.file.Path;

/** RegionFile. */
public class class_2861 {
    public class_2861(class_9240 info, Path path, Path directory, boolean dsync) {
    }
}
