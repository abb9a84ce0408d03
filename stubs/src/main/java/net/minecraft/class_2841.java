// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.LongStream;

/** PalettedContainer: a cube of entries stored plainly, with its palette worked out on demand. */
public class class_2841<T> implements class_7522<T> {
    private final class_2359<T> field_34559;
    private final class_6563 field_34561;
    private final Object[] entries;

    public class_2841(class_2359<T> ids, class_6563 provider, T initial) {
        this.field_34559 = ids;
        this.field_34561 = provider;
        this.entries = new Object[1 << (provider.edgeBits * 3)];
        Arrays.fill(entries, initial);
    }

    private int index(int x, int y, int z) {
        int mask = (1 << field_34561.edgeBits) - 1;
        return (((y & mask) << field_34561.edgeBits | (z & mask)) << field_34561.edgeBits) | (x & mask);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) entries[index(x, y, z)];
    }

    public void method_16678(int x, int y, int z, T value) {
        entries[index(x, y, z)] = value;
    }

    /** The palette (distinct entries in order of first use) and the packed indices, none for one entry. */
    @SuppressWarnings("unchecked")
    public class_7522.class_6562<T> method_44345(class_2359<T> ids, class_6563 provider) {
        List<T> palette = new ArrayList<>();
        long[] indices = new long[entries.length];
        for (int i = 0; i < entries.length; i++) {
            int at = palette.indexOf(entries[i]);
            if (at < 0) {
                at = palette.size();
                palette.add((T) entries[i]);
            }
            indices[i] = at;
        }
        return new class_7522.class_6562<>(palette, palette.size() == 1 ? Optional.empty() : Optional.of(LongStream.of(indices)));
    }

    @Override
    public class_2841<T> method_44350() {
        class_2841<T> copy = new class_2841<>(field_34559, field_34561, null);
        System.arraycopy(entries, 0, copy.entries, 0, entries.length);
        return copy;
    }

    /** PaletteProvider: the edge size of the cube in bits. */
    public static class class_6563 {
        final int edgeBits;

        public class_6563(int edgeBits) {
            this.edgeBits = edgeBits;
        }
    }
}
