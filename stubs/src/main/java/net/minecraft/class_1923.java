// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

import java.util.Objects;

/** ChunkPos: x in the low and z in the high 32 bits of the packed long. */
public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(long packed) {
        this((int) packed, (int) (packed >>> 32));
    }

    public static long method_8331(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public long method_8324() {
        return method_8331(field_9181, field_9180);
    }

    /** Region x. */
    public int method_17885() {
        return field_9181 >> 5;
    }

    /** Region z. */
    public int method_17886() {
        return field_9180 >> 5;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1923 p && p.field_9181 == field_9181 && p.field_9180 == field_9180;
    }

    @Override
    public int hashCode() {
        return Objects.hash(field_9181, field_9180);
    }

    @Override
    public String toString() {
        return "[" + field_9181 + ", " + field_9180 + "]";
    }
}
