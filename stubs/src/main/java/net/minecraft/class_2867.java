// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** RegionBasedStorage: chunk tags kept in memory. */
public class class_2867 {
    private final Map<class_1923, class_2487> tags = new HashMap<>();

    public synchronized class_2487 method_17911(class_1923 pos) throws IOException {
        return tags.get(pos);
    }

    public synchronized void method_23802(class_1923 pos, class_2487 tag) throws IOException {
        tags.put(pos, tag);
    }
}
