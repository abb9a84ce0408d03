// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

import java.util.List;
import java.util.Optional;
import java.util.stream.LongStream;

/** ReadableContainer. */
public interface class_7522<T> {
    /** A writable copy. */
    class_2841<T> method_44350();

    /** Data: palette and packed storage. */
    record class_6562<T>(List<T> comp_75, Optional<LongStream> comp_76) {
    }
}
