package com.qualevel.bridge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles compatibility with ScalableLux.
 * When ScalableLux is present, ATLAS leaves lighting to it.
 */
public final class ScalableLuxBridge {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/ScalableLux");
    
    /**
     * volatile so that a flag set on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile boolean scalableLuxPresent = false;

    public ScalableLuxBridge() {
    }

    /**
     * Called to indicate ScalableLux status.
     */
    public void setScalableLuxPresent(boolean present) {
        this.scalableLuxPresent = present;
        // Only the change to present is logged; clearing the flag is silent.
        if (present) {
            LOGGER.info("ScalableLux detected — ATLAS will coordinate light scheduling via DAG");
        }
    }

    /**
     * @return true if ScalableLux is present.
     */
    public boolean isScalableLuxPresent() {
        return scalableLuxPresent;
    }

    /**
     * @return true if ATLAS should handle lighting, i.e. ScalableLux is not present.
     */
    public boolean shouldAtlasHandleLighting() {
        // Always the inverse of isScalableLuxPresent().
        return !scalableLuxPresent;
    }
}
