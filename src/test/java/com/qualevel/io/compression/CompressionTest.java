/*
 * Checks DeltaChunkCompression on chunks whose length differs from the baseline: computeDelta must
 * still choose a delta, and applyDelta on the baseline must rebuild the exact new bytes.
 */
package com.qualevel.io.compression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CompressionTest {

    @Test
    void deltaRebuildsChunkThatGrewOrShrank() {
        DeltaChunkCompression compression = new DeltaChunkCompression();
        byte[] baseline = new byte[100];
        Arrays.fill(baseline, (byte) 7);

        // Copying to 110 bytes keeps the 100 sevens and pads with zeros, which are then set to 9,
        // so only the appended bytes differ.
        byte[] grown = Arrays.copyOf(baseline, 110);
        Arrays.fill(grown, 100, 110, (byte) 9);
        DeltaChunkCompression.DeltaResult grew = compression.computeDelta(baseline, grown, 0);
        assertTrue(grew.isDelta());
        assertArrayEquals(grown, compression.applyDelta(baseline, grew.data()));

        byte[] shrunk = Arrays.copyOf(baseline, 90);
        shrunk[5] = 1;
        DeltaChunkCompression.DeltaResult shrank = compression.computeDelta(baseline, shrunk, 0);
        assertTrue(shrank.isDelta());
        assertArrayEquals(shrunk, compression.applyDelta(baseline, shrank.data()));
    }
}
