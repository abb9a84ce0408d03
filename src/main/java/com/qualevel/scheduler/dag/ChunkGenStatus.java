package com.qualevel.scheduler.dag;

/**
 * Ordered chunk generation statuses.
 * Each status has a defined dependency chain: to reach status N, you must first reach
 * status N-1. Statuses with a non-zero neighbor read radius also require neighbor
 * chunks within that radius to reach status N-1.
 */
public enum ChunkGenStatus {
    /** Initial state. No generation has started. */
    EMPTY(0),

    /** Structure starts determined (e.g., village/temple origins computed). */
    STRUCTURE_STARTS(0),

    /** Structure references from neighbor chunks determined. Requires neighbors at STRUCTURE_STARTS. */
    STRUCTURE_REFERENCES(8),

    /** Biomes generated across the chunk column. */
    BIOMES(0),

    /** Base terrain/noise shape generated. Requires biome data from same chunk. */
    NOISE(0),

    /** Surface blocks generated (grass, sand, stone layer). Requires chunk noise. */
    SURFACE(0),

    /** Cave/ravine carvers applied. */
    CARVERS(0),

    /** Vegetation, features, structures placed. Requires neighbor chunks at CARVERS for consistency. */
    FEATURES(1),

    /** Initial light data computed. */
    INITIALIZE_LIGHT(0),

    /** Full lighting propagation. Requires neighbor chunks at INITIALIZE_LIGHT. */
    LIGHT(1),

    /** Mob spawn placement computed. */
    SPAWN(0),

    /** Chunk fully generated and ready for play. */
    FULL(0);

    /**
     * Radius r means the (2r+1)^2 - 1 surrounding chunks must reach the prior status: 8 neighbors
     * at radius 1, 288 at radius 8.
     */
    private final int neighborReadRadius;

    ChunkGenStatus(int neighborReadRadius) {
        this.neighborReadRadius = neighborReadRadius;
    }

    /** @return radius of neighbor chunks whose data is read during this stage. */
    public int neighborReadRadius() {
        return neighborReadRadius;
    }

    /** @return the status that must complete before this one can begin. null for EMPTY. */
    public ChunkGenStatus prerequisite() {
        int idx = ordinal();
        // The prerequisite is the previous constant in declaration order. Inserting or reordering
        // constants changes every dependency chain and the DAG keys built from ordinal.
        return idx == 0 ? null : values()[idx - 1];
    }
}
