/*
 * Runs ARFMigrator.migrateRegionFile on files in a temporary directory. A region file gets a
 * byte-for-byte .bak copy and a non-empty .arf beside it, and the original stays in place. An
 * existing .arf makes the call a no-op, and a name not of the r.X.Z.mca form is refused with an
 * IOException.
 */
package com.qualevel.io.arf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the region hook runs for each .mca file. */
class ARFMigratorTest {

    @Test
    void writesBackupAndArfBesideTheRegionFile(@TempDir Path dir) throws IOException {
        Path mca = Files.write(dir.resolve("r.-1.2.mca"), new byte[] {1, 2, 3});
        ARFMigrator.migrateRegionFile(mca);

        // The backup appends .bak to the full name, while the .arf replaces .mca, so r.-1.2.mca
        // gives r.-1.2.mca.bak and r.-1.2.arf.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dir.resolve("r.-1.2.mca.bak")));
        assertTrue(Files.size(dir.resolve("r.-1.2.arf")) > 0);
        assertTrue(Files.exists(mca));
    }

    @Test
    void existingArfIsSkipped(@TempDir Path dir) throws IOException {
        Path mca = Files.write(dir.resolve("r.0.0.mca"), new byte[] {1});
        Files.write(dir.resolve("r.0.0.arf"), new byte[] {9});
        ARFMigrator.migrateRegionFile(mca);

        assertFalse(Files.exists(dir.resolve("r.0.0.mca.bak")));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(dir.resolve("r.0.0.arf")));
    }

    @Test
    void badlyNamedFileIsRefused(@TempDir Path dir) throws IOException {
        Path mca = Files.write(dir.resolve("region.mca"), new byte[] {1});
        assertThrows(IOException.class, () -> ARFMigrator.migrateRegionFile(mca));
        // Only the input file remains, so the name is checked before any backup or .arf is
        // written.
        assertEquals(1, Files.list(dir).count());
    }
}
