// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** PointOfInterestStorage: the chunks whose POI data is loaded. */
public class class_4153 {
    private final Set<class_1923> loaded = new HashSet<>();

    public synchronized void method_20436(class_1923 pos) {
        loaded.remove(pos);
    }
}
