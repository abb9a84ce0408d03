package com.qualevel.gpu.vulkan;

import com.qualevel.gpu.AtlasGpuBackend;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1923;

/**
 * Vulkan compute backend.
 *
 * <p>Currently a stub: the Vulkan handles are placeholder values, GPU dispatch
 * returns a fixed fence id, and the fence wait is simulated with a short sleep
 * on a virtual thread.</p>
 */
public final class VulkanComputeBackend implements AtlasGpuBackend {

    /**
     * A virtual thread per task lets the simulated fence wait sleep without holding a platform
     * thread. Each noise request gets its own thread.
     */
    private final ExecutorService fencePollingExecutor = Executors.newVirtualThreadPerTaskExecutor();

    // Vulkan object handles
    private final long vkInstance;
    private final long vkPhysicalDevice;
    private final long vkDevice;
    private final long vkCommandPool;
    private final int computeQueueFamilyIndex;

    public VulkanComputeBackend() {
        // Placeholder handles
        this.vkInstance = 1L;
        this.vkPhysicalDevice = 2L;
        this.vkDevice = 3L;
        this.computeQueueFamilyIndex = 0;
        this.vkCommandPool = 4L;
        initializeVulkanContext();
    }

    private void initializeVulkanContext() {
        // No-op for now
    }

    @Override
    public CompletableFuture<float[]> evaluateNoise(NoiseParams params, class_1923 pos) {
        // Dispatch and fence wait run on the executor, so the caller is not blocked. The future
        // completes with a 4096-element array.
        return CompletableFuture.supplyAsync(() -> {
            long fenceId = dispatchToGPU();
            waitForFence(fenceId);
            return new float[4096];
        }, fencePollingExecutor);
    }

    @Override
    public CompletableFuture<byte[]> propagateLight(LightData data, class_1923 pos) {
        return CompletableFuture.completedFuture(new byte[4096]);
    }

    private long dispatchToGPU() {
        return 999L;
    }

    private void waitForFence(long fenceId) {
        try { Thread.sleep(2); } catch (InterruptedException ignored) {}
    }

    @Override
    public void shutdown() {
        // close() stops new tasks and waits for already submitted noise tasks to finish before
        // returning.
        fencePollingExecutor.close();
    }
}
