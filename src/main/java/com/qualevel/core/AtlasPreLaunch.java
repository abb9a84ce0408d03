/*
 * Runs at pre-launch and only logs whether the jdk.incubator.vector module is in the boot layer,
 * with a hint about the JVM flag when it is missing. It changes no settings; the initializer
 * checks the module again before creating the noise cache.
 */
package com.qualevel.core;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AtlasPreLaunch implements PreLaunchEntrypoint {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/PreLaunch");

    @Override
    public void onPreLaunch() {
        // Runtime check for SIMD availability
        if (ModuleLayer.boot().findModule("jdk.incubator.vector").isPresent()) {
            LOGGER.info("SIMD: jdk.incubator.vector module is present and available.");
        } else {
            LOGGER.warn("SIMD: jdk.incubator.vector module is NOT present. SIMD math will be disabled.");
            LOGGER.warn("Please ensure '--add-modules=jdk.incubator.vector' is in your JVM arguments.");
        }
    }

    // Runs the pre-launch check directly.
    public static void run() {
        // Creates a throwaway instance, since the check keeps no state.
        new AtlasPreLaunch().onPreLaunch();
    }
}
