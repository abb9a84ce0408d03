package com.qualevel.gpu;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1923;

/**
 * SPI interface for GPU compute backends.
 *
 * <p>Implementations handle the actual GPU dispatch for compute tasks like:</p>
 * <ul>
 *   <li>Chunk generation noise evaluation</li>
 *   <li>Light propagation</li>
 * </ul>
 *
 * @see com.qualevel.gpu.vulkan.VulkanComputeBackend
 */
public interface AtlasGpuBackend {

    /**
     * Dispatches noise field evaluation to the GPU.
     *
     * <p>Computes a 3D noise field for chunk terrain generation.</p>
     *
     * @param params   noise field parameters (octaves, frequency, amplitude, seed)
     * @param chunkPos chunk position for coordinate offset
     * @return future completing with the noise field
     */
    CompletableFuture<float[]> evaluateNoise(NoiseParams params, class_1923 chunkPos);

    /**
     * Dispatches light propagation to the GPU.
     *
     * @param data     section light data and its boundary overlap
     * @param chunkPos chunk position
     * @return future completing with the updated light data
     */
    CompletableFuture<byte[]> propagateLight(LightData data, class_1923 chunkPos);

    /**
     * Shuts down the GPU backend and releases all resources.
     */
    void shutdown();

    /**
     * Parameters for GPU-accelerated noise field evaluation.
     *
     * @param octaves    number of noise octaves
     * @param frequency  base frequency
     * @param amplitude  base amplitude
     * @param seed       world seed
     */
    record NoiseParams(int octaves, float frequency, float amplitude, long seed) {}

    /**
     * Light propagation data for a single section.
     *
     * @param sectionData     section light array
     * @param boundaryOverlap boundary light from adjacent sections
     */
    record LightData(byte[] sectionData, byte[] boundaryOverlap) {}
}
