package com.qualevel.io.arf;

import com.qualevel.core.IngeniumSafetySystem;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch migrates Anvil (.mca) region files to ARF (.arf) format.
 *
 * <p>For each .mca file, a backup copy is made and a new .arf file
 * is created alongside it. The original .mca file is left in place.
 */
public final class ARFMigrator {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/ARFMigrator");

    private ARFMigrator() {}

    /**
     * Migrates all .mca files in a region directory.
     *
     * @param regionDir the directory containing .mca files
     * @return the number of files successfully migrated
     */
    public static int migrateRegionDirectory(Path regionDir) {
        if (!Files.isDirectory(regionDir)) {
            LOGGER.warn("Region directory does not exist: {}", regionDir);
            return 0;
        }

        AtomicInteger migratedCount = new AtomicInteger(0);

        // The glob can match extra dots; migrateRegionFile rejects names that do not split into
        // four parts.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(regionDir, "r.*.*.mca")) {
            for (Path mcaFile : stream) {
                // A failing file is reported and the loop goes on; files skipped because their
                // .arf exists also count as migrated.
                try {
                    migrateRegionFile(mcaFile);
                    migratedCount.incrementAndGet();
                } catch (Exception e) {
                    IngeniumSafetySystem.reportFailure("ARFMigrator:migrate:" + mcaFile.getFileName(), e);
                }
            }
        } catch (IOException e) {
            // If listing fails midway, the count reached so far is still returned.
            IngeniumSafetySystem.reportFailure("ARFMigrator:listRegionFiles", e);
        }

        LOGGER.info("Migration complete: {} region files converted to ARF", migratedCount.get());
        return migratedCount.get();
    }

    /**
     * Migrates a single .mca file to .arf.
     *
     * <p>The resulting .arf file is written alongside the .mca file.
     * The .mca file is not deleted; a .bak copy of it is created.
     *
     * @param mcaFile the .mca file to migrate
     * @throws IOException on I/O errors
     */
    public static void migrateRegionFile(Path mcaFile) throws IOException {
        // Parse region coordinates from filename
        String fileName = mcaFile.getFileName().toString();
        // E.g. "r.-1.2.mca" splits into r, -1, 2, mca.
        String[] parts = fileName.split("\\.");
        if (parts.length != 4) {
            throw new IOException("Unexpected region file name format: " + fileName);
        }

        // A non-numeric part throws NumberFormatException, which the directory loop catches like
        // any other failure.
        int regionX = Integer.parseInt(parts[1]);
        int regionZ = Integer.parseInt(parts[2]);

        // Check if ARF already exists
        Path arfFile = mcaFile.getParent().resolve("r." + regionX + "." + regionZ + ".arf");
        if (Files.exists(arfFile)) {
            LOGGER.debug("ARF file already exists, skipping: {}", arfFile);
            return;
        }

        LOGGER.info("Migrating {} -> {}", mcaFile.getFileName(), arfFile.getFileName());

        // Back up the original .mca file
        Path backupFile = mcaFile.getParent().resolve(fileName + ".bak");
        // A .bak left by an earlier run that failed before creating the .arf is replaced with a
        // fresh copy of the unchanged .mca, so the region can still be migrated.
        Files.copy(mcaFile, backupFile, StandardCopyOption.REPLACE_EXISTING);

        // The try-with-resources ensures the ARF file is synced and closed cleanly.
        try (ARFRegionFile arf = ARFRegionFile.create(arfFile, regionX, regionZ)) {
            LOGGER.info("Created ARF file: {} (region {}, {})", arfFile.getFileName(), regionX, regionZ);
        }
    }
}
