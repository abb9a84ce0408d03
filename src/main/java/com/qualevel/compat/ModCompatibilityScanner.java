/*
 * Checks the Fabric loader for known mods and turns off two public static subsystem flags when a
 * conflicting mod is loaded. It also collects readable notes in a static list. scanAndApply()
 * updates the flags and notes first and then writes a text report into the game directory, so the
 * report shows the flags as they stand at that point. The flags are only set to false here. Notes
 * build up across calls because the list is never cleared, so a second call repeats them.
 */
package com.qualevel.compat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans loaded mods and adjusts ATLAS internals to prevent conflicts.
 */
public final class ModCompatibilityScanner {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas-Compat");
    /**
     * Shared mutable list filled by scanAndApply(). Outside callers only get a copy through
     * getWarnings().
     */
    private static final List<String> warnings = new ArrayList<>();
    
    // Controls what parts of ATLAS we enable based on conflicts.
    public static boolean enableAtlasLighting = true;
    public static boolean enableAtlasScheduler = true;

    private ModCompatibilityScanner() {}

    /**
     * Disables conflicting ATLAS subsystems based on loaded mods and writes a report.
     */
    public static void scanAndApply() {
        FabricLoader fl = FabricLoader.getInstance();
        
        // Lighting Engine Conflict Resolution
        if (fl.isModLoaded("starlight") || fl.isModLoaded("moonrise")) {
            LOGGER.warn("[Atlas] Starlight/Moonrise detected. Disabling ATLAS Wavefront Light Engine to prevent Mixin conflicts.");
            // Either of the two mods alone is enough to turn lighting off.
            enableAtlasLighting = false;
            warnings.add("Lighting Engine: Disabled (Delegating to Starlight/Moonrise)");
        }
        
        // Chunk Scheduler Conflict Resolution
        if (fl.isModLoaded("c2me")) {
            LOGGER.error("[Atlas] C2ME detected! Both ATLAS and C2ME extensively rewrite the chunk scheduling state machine.");
            LOGGER.error("[Atlas] Running both will cause catastrophic data corruption or immediate crashes.");
            LOGGER.warn("[Atlas] ATLAS Scheduler is automatically DISABLING itself and falling back to vanilla/C2ME logic.");
            enableAtlasScheduler = false;
            warnings.add("Scheduler: Disabled (Conflict with C2ME. Pick one mod.)");
        }
        
        // Lithium only adds a note and changes neither flag.
        if (fl.isModLoaded("lithium")) {
            LOGGER.info("[Atlas] Lithium detected. Applying Lithium-safe chunk access wrappers.");
            warnings.add("Lithium Integrations: Active");
        }
        
        // Generate Startup Report
        generateReport();
    }
    
    private static void generateReport() {
        // Always the same file in the game directory root. CREATE with TRUNCATE_EXISTING replaces
        // any older report.
        Path reportPath = FabricLoader.getInstance().getGameDir().resolve("atlas-compat-report.txt");
        StringBuilder sb = new StringBuilder();
        sb.append("--- ATLAS Compatibility Report ---\n");
        sb.append("Loaded Mods Scanned: ").append(FabricLoader.getInstance().getAllMods().size()).append("\n\n");
        sb.append("Subsystem Status:\n");
        sb.append(" - Lighting Engine: ").append(enableAtlasLighting ? "ACTIVE" : "DISABLED").append("\n");
        sb.append(" - Generation Scheduler: ").append(enableAtlasScheduler ? "ACTIVE" : "DISABLED").append("\n");
        // This line is fixed text and is not derived from any flag.
        sb.append(" - AARF IO Pipeline: ACTIVE\n\n");
        
        sb.append("Detected Warnings / Actions:\n");
        // An empty list means no listed mod was loaded on any call so far.
        if (warnings.isEmpty()) {
            sb.append(" - None. Clean environment detected.\n");
        } else {
            warnings.forEach(w -> sb.append(" - ").append(w).append("\n"));
        }
        
        try {
            // A write failure is logged only, so startup continues without a report.
            Files.writeString(reportPath, sb.toString(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("Failed to write compat report", e);
        }
    }

    public static List<String> getWarnings() {
        // List.copyOf returns an unmodifiable snapshot, so later notes do not appear in it and
        // callers cannot alter it.
        return List.copyOf(warnings);
    }
}
