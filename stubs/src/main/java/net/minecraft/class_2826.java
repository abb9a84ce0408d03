// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** ChunkSection: a 16x16x16 block container with its counters. */
public class class_2826 {
    public short field_12877;
    public short field_12881;
    public short field_12882;
    public final class_2841<class_2680> field_12878 = new class_2841<>(class_2248::method_9507, new class_2841.class_6563(4), class_2246.field_10124.method_9564());
    private class_7522<class_6880<class_1959>> field_34556;

    public class_2826(class_7522<class_6880<class_1959>> biomes) {
        this.field_34556 = biomes;
    }

    public class_2680 method_12254(int x, int y, int z) {
        return field_12878.get(x, y, z);
    }

    public class_2680 method_12256(int x, int y, int z, class_2680 state, boolean lock) {
        class_2680 old = field_12878.get(x, y, z);
        class_2680 air = class_2246.field_10124.method_9564();
        if (old == air && state != air) {
            field_12877++;
        } else if (old != air && state == air) {
            field_12877--;
        }
        field_12878.method_16678(x, y, z, state);
        return old;
    }

    /** Whether only air is left. */
    public boolean method_38292() {
        return field_12877 == 0;
    }

    public class_2841<class_2680> method_12265() {
        return field_12878;
    }

    public class_7522<class_6880<class_1959>> method_38294() {
        return field_34556;
    }
}
