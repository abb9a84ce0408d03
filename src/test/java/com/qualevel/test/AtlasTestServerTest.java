/*
 * Runs the test server's main with standard output captured and checks that the printed report
 * holds a throughput_cps value above zero.
 */
package com.qualevel.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The harness prints the throughput of chunk requests completed through the scheduler. */
class AtlasTestServerTest {

    @Test
    void printsAPositiveThroughput() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            AtlasTestServer.main(new String[0]);
        } finally {
            System.setOut(console);
        }

        // The pattern accepts digits, dots and E, so a value printed as 1.5E3 also parses; the
        // trailing comma means the field must be followed by another.
        Matcher throughput = Pattern.compile("\"throughput_cps\": ([0-9.E]+),").matcher(out.toString());
        assertTrue(throughput.find(), out.toString());
        assertTrue(Double.parseDouble(throughput.group(1)) > 0, throughput.group(1));
    }
}
