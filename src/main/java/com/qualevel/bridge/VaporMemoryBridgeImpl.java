package com.qualevel.bridge;

import com.qualevel.memory.HOCSArenaManager;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles compatibility with Vapor.
 * Allocations are served from the HOCS arena manager.
 */
public final class VaporMemoryBridgeImpl {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/VaporBridge");

    private final HOCSArenaManager arenaManager;
    /**
     * volatile so that the presence flag set by one thread is visible to the allocating threads.
     */
    private volatile boolean vaporPresent = false;

    public VaporMemoryBridgeImpl(HOCSArenaManager arenaManager) {
        this.arenaManager = arenaManager;
    }

    /**
     * Notifies the bridge that Vapor is present.
     */
    public void setVaporPresent(boolean present) {
        this.vaporPresent = present;
        if (present) {
            LOGGER.info("Vapor memory bridge activated — off-heap allocation delegated to Vapor");
        }
    }

    /**
     * @return true if Vapor is present.
     */
    public boolean isVaporPresent() {
        return vaporPresent;
    }

    /**
     * Allocate a warm section buffer.
     */
    public ByteBuffer allocateFromVaporPool(long byteSize, long alignment) {
        if (!vaporPresent) {
            // Both branches allocate from the arena manager. byteSize is narrowed to int, so it
            // must fit in an int.
            return arenaManager.allocateWarmSection((int) byteSize);
        }
        return arenaManager.allocateWarmSection((int) byteSize);
    }

    /**
     * Get a buffer of at least the given size from the warm section pool.
     */
    public ByteBuffer getSharedBuffer(String purpose, long minSize) {
        // purpose is not used; minSize is narrowed to int before allocation.
        return arenaManager.allocateWarmSection((int) minSize);
    }
}
