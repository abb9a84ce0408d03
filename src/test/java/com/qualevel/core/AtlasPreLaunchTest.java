/*
 * Runs the pre-launch check with System.err redirected to a buffer and looks for its message about
 * the vector module.
 */
package com.qualevel.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The pre-launch check logs whether jdk.incubator.vector is there (the tests run with it). */
class AtlasPreLaunchTest {

    @Test
    void logsThatTheVectorModuleIsPresent() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The stream flushes on each write, so the buffer is complete when read, and the finally
        // block restores the real stream even if run throws.
        System.setErr(new PrintStream(captured, true));
        try {
            AtlasPreLaunch.run();
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("jdk.incubator.vector module is present"), captured.toString());
    }
}
