package com.qualevel.generation.light;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-Resolution Hierarchical Light Propagation.
 *
 * Algorithm:
 *   - Level 0 (Coarse): Tests each section's sky exposure bit and light-source count
 *   - Level 1 (Fine):   Only propagates through sections that are sky-exposed
 *     or contain light sources; all other sections are skipped
 */
public final class HierarchicalLightPropagation {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/HierLight");
    private static final int MAX_LIGHT_DISTANCE = 15;
    private static final int SECTION_SIZE = 16;

    private final AtomicLong coarsePasses = new AtomicLong(0);
    private final AtomicLong finePasses = new AtomicLong(0);
    private final AtomicLong skippedSections = new AtomicLong(0);

    /**
     * Propagate lighting through a single column using hierarchical strategy.
     *
     * @param sectionCount       number of sections in the column
     * @param sectionSkyExposure bitmask of which sections are sky-exposed
     * @param blockLightSources  light-source counts per section
     * @return number of sky and block light propagations performed
     */
    public int propagateColumn(int sectionCount, int sectionSkyExposure, int[] blockLightSources) {
        int updatedSections = 0;

        // Sections are visited top first. blockLightSources needs at least sectionCount entries.
        // The exposure mask has 32 bits and Java uses the shift count mod 32, so only sections
        // 0..31 have their own bit.
        for (int y = sectionCount - 1; y >= 0; y--) {
            boolean skyExposed = (sectionSkyExposure & (1 << y)) != 0;
            boolean hasLightSources = blockLightSources[y] > 0;

            // Level 0 — coarse test
            if (!skyExposed && !hasLightSources) {
                // Skipped sections count toward skipRate but not toward coarsePasses.
                skippedSections.incrementAndGet();
                continue;
            }

            // Level 1 — fine propagation
            coarsePasses.incrementAndGet();

            // A section that is both sky-exposed and holds sources counts twice, so the result can
            // reach 2 * sectionCount.
            if (skyExposed) {
                propagateSkyLight(y);
                updatedSections++;
            }
            if (hasLightSources) {
                propagateBlockLight(y, blockLightSources[y]);
                updatedSections++;
            }

            // This runs for every section that was not skipped, so finePasses always equals
            // coarsePasses.
            finePasses.incrementAndGet();
        }

        return updatedSections;
    }

    private void propagateSkyLight(int sectionY) {
        // There are 256 seeds, one per x/z column, on the top layer (y = 15) at level 15.
        Deque<int[]> queue = new ArrayDeque<>(SECTION_SIZE * SECTION_SIZE);

        // Top-layer sources: level 15 at every column position
        for (int x = 0; x < SECTION_SIZE; x++) {
            for (int z = 0; z < SECTION_SIZE; z++) {
                // The entry layout is {x, y, z, level}.
                queue.offer(new int[] { x, 15, z, 15 });
            }
        }

        propagateFromQueue(queue, sectionY);
    }

    private void propagateBlockLight(int sectionY, int sourceCount) {
        // Only traces the section; no block light is propagated here.
        LOGGER.trace("Block light propagation for section Y={} ({} sources)", sectionY, sourceCount);
    }

    private void propagateFromQueue(Deque<int[]> queue, int sectionY) {
        // Highest level already reached per cell, so each cell is expanded only when it improves
        byte[] levels = new byte[SECTION_SIZE * SECTION_SIZE * SECTION_SIZE];
        while (!queue.isEmpty()) {
            int[] entry = queue.poll();
            int x = entry[0], y = entry[1], z = entry[2], level = entry[3];

            // Bounds are checked when an entry is taken off the queue, so neighbours are offered
            // without filtering.
            if (level <= 0 || x < 0 || x >= SECTION_SIZE
                    || y < 0 || y >= SECTION_SIZE
                    || z < 0 || z >= SECTION_SIZE) {
                continue;
            }

            // x varies fastest. For example, x=1, y=2, z=3 gives (2*16+3)*16+1 = 561.
            int cell = (y * SECTION_SIZE + z) * SECTION_SIZE + x;
            // Levels start at 0, so the first visit always passes. After that, a cell is only
            // re-expanded by a strictly higher level, which bounds the work.
            if (level <= levels[cell]) {
                continue;
            }
            levels[cell] = (byte) level;

            // Propagate to 6 neighbors, losing one level per step
            int nextLevel = level - 1;
            // A level-1 cell is recorded but spreads no further.
            if (nextLevel > 0) {
                queue.offer(new int[] { x + 1, y, z, nextLevel });
                queue.offer(new int[] { x - 1, y, z, nextLevel });
                queue.offer(new int[] { x, y + 1, z, nextLevel });
                queue.offer(new int[] { x, y - 1, z, nextLevel });
                queue.offer(new int[] { x, y, z + 1, nextLevel });
                queue.offer(new int[] { x, y, z - 1, nextLevel });
            }
        }
    }

    // ── Metrics ─────────────────────────────────────────────────────────────

    public long coarsePasses() { return coarsePasses.get(); }
    public long finePasses() { return finePasses.get(); }
    public long skippedSections() { return skippedSections.get(); }
    public double skipRate() {
        // For example, 3 skipped and 1 passed gives 0.75. The result is 0 before any column has
        // been processed.
        long total = coarsePasses.get() + skippedSections.get();
        return total == 0 ? 0.0 : (double) skippedSections.get() / total;
    }
}
