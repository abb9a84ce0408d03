/*
 * Checks the mods loaded by the Fabric loader against two fixed lists and reports each match
 * through the log. A hard-list match is logged as an error and makes scan() return true. A
 * soft-list match is only a warning and does not change the result. Two other mods, if present,
 * are logged at info level because a bridge exists for them.
 */
package com.qualevel.compat;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Startup mod conflict detector.
 */
public final class ConflictDetector {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/Compat");
    
    // Mod IDs that produce hard conflicts (ATLAS cannot coexist with these)
    private static final List<ConflictEntry> HARD_CONFLICTS = List.of(
        new ConflictEntry("c2me", "C2ME", 
            "Both replace the chunk scheduler. Remove one."),
        new ConflictEntry("noisium", "Noisium", 
            "Both apply direct palette writes. ATLAS includes this optimization."),
        new ConflictEntry("noisiumed", "Noisiumed", 
            "Both apply direct palette writes. ATLAS includes this optimization."),
        new ConflictEntry("mt_chunk_gen", "MT-Chunk-Generation", 
            "Both create generation thread pools. ATLAS includes this."),
        new ConflictEntry("structurelayoutoptimizer", "StructureLayoutOptimizer", 
            "ATLAS includes the octree optimization.")
    );
    
    private static final List<ConflictEntry> SOFT_CONFLICTS = List.of(
        new ConflictEntry("scalablelux", "ScalableLux", 
            "ATLAS accelerates gen-time lighting only. ScalableLux handles runtime. Both can coexist.")
    );

    private ConflictDetector() {}

    /**
     * Scans for installed mods and logs any conflicts found.
     * @return true if a hard conflict was found.
     */
    public static boolean scan() {
        // The flag is never reset, so one hard match is enough for true. The loop does not stop
        // early, so every conflicting mod gets logged.
        boolean failed = false;
        FabricLoader loader = FabricLoader.getInstance();

        for (ConflictEntry entry : HARD_CONFLICTS) {
            if (loader.isModLoaded(entry.modId())) {
                LOGGER.error("[ATLAS CONFLICT] {} is loaded. {}", 
                    entry.displayName(), entry.reason());
                failed = true;
            }
        }

        for (ConflictEntry entry : SOFT_CONFLICTS) {
            if (loader.isModLoaded(entry.modId())) {
                LOGGER.warn("[ATLAS COMPAT] {} detected. {}", 
                    entry.displayName(), entry.reason());
            }
        }
        
        // These info lines have no effect on the return value.
        if (loader.isModLoaded("ingenium")) {
            LOGGER.info("[ATLAS] Ingenium detected — Governor bridge available");
        }
        if (loader.isModLoaded("vapor")) {
            LOGGER.info("[ATLAS] Vapor detected — off-heap serialization bridge available");
        }

        // scan() only reports, and the caller decides whether a true result stops anything.
        return failed;
    }

    private record ConflictEntry(String modId, String displayName, String reason) {}
}
