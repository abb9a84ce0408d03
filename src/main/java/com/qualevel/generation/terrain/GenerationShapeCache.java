/*
 * Derives a noise-cell layout from a class_5309 configuration once per distinct configuration and
 * keeps it in a static concurrent map shared by all callers. getOrCompute fills the map through
 * compute, and invalidate empties it so the next lookup recomputes.
 */
package com.qualevel.generation.terrain;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_5309;

public final class GenerationShapeCache {

    public record CachedShape(
            int horizontalCellBlockCount,
            int verticalCellBlockCount,
            int horizontalCellCount,
            int verticalCellCount,
            int minimumY,
            int height
    ) {
        /**
         * Cells are ordered Y first, then Z, then X. With 4-block horizontal cells (4 across) and
         * 8-block vertical cells, local (5, 17, 9) is cell (1, 2, 2), giving index 2*16 + 2*4 + 1
         * = 41.
         */
        public int cellIndex(int localX, int localY, int localZ) {
            int cellX = localX / horizontalCellBlockCount;
            int cellY = localY / verticalCellBlockCount;
            int cellZ = localZ / horizontalCellBlockCount;
            return cellY * horizontalCellCount * horizontalCellCount
                 + cellZ * horizontalCellCount
                 + cellX;
        }
    }

    private static final ConcurrentHashMap<class_5309, CachedShape> CACHE =
            new ConcurrentHashMap<>(4);

    private GenerationShapeCache() {}

    public static CachedShape getOrCompute(class_5309 config) {
        // Keys are matched by the configuration's equals and hashCode, so equal configurations
        // share one computed shape.
        return CACHE.computeIfAbsent(config, GenerationShapeCache::compute);
    }

    private static CachedShape compute(class_5309 config) {
        int horizontalCellBlockCount = config.method_39546();
        int verticalCellBlockCount = config.method_39545();
        // Integer division: 16 / 4 gives 4 cells across, and a height of 384 with 8-block cells
        // gives 48 vertical cells.
        int horizontalCellCount = 16 / horizontalCellBlockCount;
        int height = config.comp_174();
        int verticalCellCount = height / verticalCellBlockCount;

        return new CachedShape(
                horizontalCellBlockCount,
                verticalCellBlockCount,
                horizontalCellCount,
                verticalCellCount,
                config.comp_173(),
                height);
    }

    public static void invalidate() {
        CACHE.clear();
    }
}
