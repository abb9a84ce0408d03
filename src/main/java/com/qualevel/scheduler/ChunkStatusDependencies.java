/*
 * Looks up, for each chunk status, how far its work reads and writes into neighbouring chunks and
 * whether it may run in parallel. The table is keyed by the status's toString text. A null status,
 * or any text not in the table, yields DEFAULT.
 */
package com.qualevel.scheduler;

import java.util.Map;

import net.minecraft.class_2806;

public final class ChunkStatusDependencies {

    private ChunkStatusDependencies() {}

    public record StatusFootprint(int readRadius, int writeRadius, boolean parallelizable) {}

    /**
     * Zero radii and parallelizable, the same values as "empty".
     */
    private static final StatusFootprint DEFAULT = new StatusFootprint(0, 0, true);

    /**
     * Map.ofEntries fails at class initialisation if a key repeats. For example, "features" gives
     * read 1, write 1 and not parallelizable, while "carvers" writes one chunk out but reads none.
     */
    private static final Map<String, StatusFootprint> FOOTPRINTS = Map.ofEntries(
            Map.entry("empty", new StatusFootprint(0, 0, true)),
            Map.entry("structure_starts", new StatusFootprint(0, 0, true)),
            Map.entry("structure_references", new StatusFootprint(8, 0, false)),
            Map.entry("biomes", new StatusFootprint(0, 0, true)),
            Map.entry("noise", new StatusFootprint(0, 0, true)),
            Map.entry("surface", new StatusFootprint(0, 0, true)),
            Map.entry("carvers", new StatusFootprint(0, 1, false)),
            Map.entry("features", new StatusFootprint(1, 1, false)),
            Map.entry("initialize_light", new StatusFootprint(0, 0, true)),
            Map.entry("light", new StatusFootprint(1, 1, false)),
            Map.entry("spawn", new StatusFootprint(0, 0, true)),
            Map.entry("full", new StatusFootprint(0, 0, true))
    );

    public static StatusFootprint getFootprint(class_2806 status) {
        if (status == null) {
            return DEFAULT;
        }
        return FOOTPRINTS.getOrDefault(status.toString(), DEFAULT);
    }

    public static int getReadRadius(class_2806 status) {
        return getFootprint(status).readRadius();
    }

    public static int getWriteRadius(class_2806 status) {
        return getFootprint(status).writeRadius();
    }

    public static boolean isParallelizable(class_2806 status) {
        return getFootprint(status).parallelizable();
    }
}
