package com.qualevel.generator;

import java.util.Optional;

/**
 * Interface for mixin duck-typing.
 */
public interface IAtlasNoiseGenerator {
    /**
     * Returns an Optional, so callers must handle the case where no vector router is present.
     */
    Optional<VecNoiseRouter> getVecRouter();
}
