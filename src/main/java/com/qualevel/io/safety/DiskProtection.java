/*
 * Checks the usable space on the file store that holds a world folder before writes proceed, and
 * answers false below a fixed floor of about 500 MB. On that false path it logs the byte count and
 * reports an IO_DISK_FULL failure to EmergencyMode.
 */
package com.qualevel.io.safety;

import com.qualevel.control.safety.EmergencyMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DiskProtection {
    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas-DiskProtect");
    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes; the L suffix makes the final multiplication run in
     * long.
     */
    private static final long MIN_DISK_SPACE_BYTES = 500 * 1024 * 1024L; // 500MB

    private DiskProtection() {
        throw new AssertionError("Utility class");
    }

    /**
     * Verifies disk space of the target world data folder.
     *
     * @param dataDir the world save directory.
     * @return true if disk space is sufficient; false otherwise.
     */
    public static boolean isSafeToWrite(Path dataDir) {
        try {
            long usableSpace = Files.getFileStore(dataDir).getUsableSpace();
            if (usableSpace < MIN_DISK_SPACE_BYTES) {
                handleDiskFullCondition(usableSpace);
                return false;
            }
            return true;
        } catch (IOException e) {
            // An I/O error while reading the store returns true, so writes go on when the space
            // cannot be measured.
            LOGGER.error("[ATLAS] Unable to verify disk space. Proceeding with caution.", e);
            return true;
        }
    }

    private static void handleDiskFullCondition(long detectedBytes) {
        LOGGER.error("[ATLAS] CRITICAL: Disk space below 500MB safety threshold (Detected: {} bytes).", detectedBytes);
        LOGGER.error("[ATLAS] ALL CHUNK SERIALIZATION HALTED. Chunks running purely from HOCS Off-Heap Memory.");
        EmergencyMode.notifySubsystemFailure("IO_DISK_FULL");
    }
}
