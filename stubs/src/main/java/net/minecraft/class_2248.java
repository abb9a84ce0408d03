// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Block: one default state, with raw ids assigned in order of creation. */
public class class_2248 {
    private static final List<class_2680> STATES = new ArrayList<>();
    private final class_2680 defaultState;

    public class_2248(int luminance) {
        synchronized (STATES) {
            this.defaultState = new class_2680(this, STATES.size(), luminance);
            STATES.add(defaultState);
        }
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    public static int method_9507(class_2680 state) {
        return state == null ? 0 : state.rawId;
    }

    public static class_2680 method_9531(int rawId) {
        synchronized (STATES) {
            return rawId >= 0 && rawId < STATES.size() ? STATES.get(rawId) : class_2246.field_10124.method_9564();
        }
    }
}
