package com.qualevel.generator;

import java.util.Optional;

/**
 * Callers must handle an empty Optional when no router has been set.
 */
public interface IAtlasNoiseSampler {
    /**
     * Set the vectorised noise router for this sampler's dimension.
     *
     * @param router Compiled router
     */
    void atlas_setVecRouter(VecNoiseRouter router);

    /**
     * Get the vectorised noise router, if set.
     */
    Optional<VecNoiseRouter> atlas_getVecRouter();
}
