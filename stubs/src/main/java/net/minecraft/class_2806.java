// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** ChunkStatus: the twelve vanilla statuses, each with its parent (EMPTY is its own parent). */
public class class_2806 {
    public static final class_2806 field_12798 = new class_2806("empty", null);
    public static final class_2806 field_16423 = new class_2806("structure_starts", field_12798);
    public static final class_2806 field_16422 = new class_2806("structure_references", field_16423);
    public static final class_2806 field_12794 = new class_2806("biomes", field_16422);
    public static final class_2806 field_12804 = new class_2806("noise", field_12794);
    public static final class_2806 field_12796 = new class_2806("surface", field_12804);
    public static final class_2806 field_12801 = new class_2806("carvers", field_12796);
    public static final class_2806 field_12795 = new class_2806("features", field_12801);
    public static final class_2806 field_44631 = new class_2806("initialize_light", field_12795);
    public static final class_2806 field_12800 = new class_2806("light", field_44631);
    public static final class_2806 field_12786 = new class_2806("spawn", field_12800);
    public static final class_2806 field_12803 = new class_2806("full", field_12786);

    private final String name;
    private final class_2806 parent;
    private final int index;

    private class_2806(String name, class_2806 parent) {
        this.name = name;
        this.parent = parent == null ? this : parent;
        this.index = parent == null ? 0 : parent.index + 1;
    }

    /** Parent status. */
    public class_2806 method_16560() {
        return parent;
    }

    /** Index in the chain. */
    public int method_16559() {
        return index;
    }

    /** Id, e.g. "minecraft:noise". */
    public String method_60550() {
        return "minecraft:" + name;
    }

    /** The plain name, e.g. "noise". */
    @Override
    public String toString() {
        return name;
    }
}
