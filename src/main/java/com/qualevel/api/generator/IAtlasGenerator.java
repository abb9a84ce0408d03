package com.qualevel.api.generator;

/**
 * Core interface for world generators.
 */
public sealed interface IAtlasGenerator
        permits IAtlasGenerator.TerrainShaper,
                IAtlasGenerator.SurfaceDecorator,
                IAtlasGenerator.FeaturePlacer,
                IAtlasGenerator.StructureLocator {

    /** Unique identifier for this generator, e.g. "terrain.aether.v1" */
    String generatorId();

    // ── Sub-interfaces ───────────────────────────────────────────────────────

    non-sealed interface TerrainShaper extends IAtlasGenerator {
        /**
         * Shapes raw terrain noise into solid blocks.
         *
         * @param chunkKey Packed (x,z) chunk coordinate
         * @param blockIds Flat array of block state IDs to fill
         * @param biomeIds Flat array of biome IDs
         */
        void shapeTerrain(long chunkKey, short[] blockIds, byte[] biomeIds);
    }

    /**
     * The parent is sealed to exactly these four sub-interfaces, so a switch over them can be
     * exhaustive. Each is non-sealed, so any class may implement it.
     */
    non-sealed interface SurfaceDecorator extends IAtlasGenerator {
        /**
         * Places surface blocks (grass, sand, etc.) and simple features.
         *
         * @param chunkKey Packed (x,z) chunk coordinate
         */
        void decorateSurface(long chunkKey);
    }

    non-sealed interface FeaturePlacer extends IAtlasGenerator {
        /**
         * Places large features (ores, trees, structures).
         *
         * @param chunkKey Packed (x,z) chunk coordinate
         */
        void placeFeatures(long chunkKey);
    }

    /**
     * Keyed by region rather than by chunk, unlike the other three sub-interfaces.
     */
    non-sealed interface StructureLocator extends IAtlasGenerator {
        /**
         * Determines where structures (villages, dungeons) should be placed.
         *
         * @param regionKey Packed (regionX, regionZ)
         */
        void locateStructures(long regionKey);
    }
}
