/*
 * Holds process-wide emergency state in static fields: a concurrent set of failed subsystem names
 * and an atomic active flag that CircuitBreaker checks before granting any permission. Activation
 * happens once two distinct names are reported, or when activate is called directly. deactivate
 * clears both the flag and the set.
 */
package com.qualevel.control.safety;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emergency Mode.
 *
 * Chain of registered CircuitBreaker trips triggers Emergency Mode.
 * All custom optimizations are disabled, falling back to safe Vanilla.
 */
public final class EmergencyMode {
    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas-Emergency");

    private static final int SYSTEMIC_FAILURE_THRESHOLD = 2; // e.g., If 2 subsystems trip
    private static final Set<String> failedSubsystems = ConcurrentHashMap.newKeySet();
    private static final AtomicBoolean emergencyModeActive = new AtomicBoolean(false);

    private EmergencyMode() {
        throw new AssertionError("Utility class");
    }

    /**
     * Names are kept in a set, so repeats count once: "io" reported twice leaves the size at 1,
     * while "io" then "gen" reaches 2 and activates.
     */
    public static void notifySubsystemFailure(String subsystemName) {
        failedSubsystems.add(subsystemName);
        if (failedSubsystems.size() >= SYSTEMIC_FAILURE_THRESHOLD) {
            activate();
        }
    }

    /**
     * The compareAndSet makes the error lines log only on the false-to-true transition, even when
     * several breakers trip at once.
     */
    public static void activate() {
        if (emergencyModeActive.compareAndSet(false, true)) {
            LOGGER.error("[ATLAS] CRITICAL SYSTEMIC FAILURE DETECTED.");
            LOGGER.error("[ATLAS] Emergency Mode ACTIVATED. All optimizations disabled.");
            LOGGER.error("[ATLAS] Falling back to Vanilla chunk loading and vanilla pipelines.");
        }
    }

    /**
     * The set is cleared only on a real true-to-false transition, so calling this while inactive
     * leaves earlier failure names counted.
     */
    public static void deactivate() {
        if (emergencyModeActive.compareAndSet(true, false)) {
            failedSubsystems.clear();
            LOGGER.info("[ATLAS] Emergency Mode DEACTIVATED gracefully by operator.");
        }
    }

    public static boolean isActive() {
        return emergencyModeActive.get();
    }
}
