package com.qualevel.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catches failures in hooks and background work so they are logged instead of propagating into
 * the server. Holds no state, so it is safe from any thread and usable before AtlasMod starts.
 */
public final class IngeniumSafetySystem {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Safety");

    private IngeniumSafetySystem() {}

    /**
     * Logs a failure at error level with its stack trace, then returns.
     *
     * @param where names the code that failed, e.g. "AtlasMod:serverTick"
     */
    public static void reportFailure(String where, Throwable t) {
        LOGGER.error("[ATLAS] Failure in {}", where, t);
    }

    /**
     * Runs the body; any Throwable it throws is passed to reportFailure and not rethrown.
     */
    public static void guard(String where, Runnable body) {
        try {
            body.run();
        } catch (Throwable t) {
            reportFailure(where, t);
        }
    }
}
