package com.qualevel.api;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1923;

/**
 * Public API for batch chunk generation operations.
 */
public interface AtlasBatchAPI {
    
    /**
     * Queue a region of chunks for generation.
     *
     * @param center Central chunk to generate around
     * @param radius Radius in chunks
     * @return Future completed when all chunks in region are generated
     */
    CompletableFuture<Void> generateArea(class_1923 center, int radius);
    
    /**
     * Begin a batch generation session.
     */
    void beginBatchGeneration();
    
    /**
     * End current batch generation session.
     */
    void endBatchGeneration();
}
