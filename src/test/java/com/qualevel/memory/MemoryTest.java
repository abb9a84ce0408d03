/*
 * Round-trips packed palette indexes through SoASectionLayout at a width where one entry crosses
 * two byte boundaries.
 */
package com.qualevel.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class MemoryTest {

    @Test
    void widePackedIndexSpanningThreeBytesRoundTrips() {
        int paletteSize = 2048; // 11 bits per entry
        ByteBuffer seg = ByteBuffer.allocate(SoASectionLayout.computeSegmentSize(paletteSize));

        // Block 2 starts at bit 22, bit offset 6 in its byte, so it spans three bytes.
        SoASectionLayout.writePackedIndex(seg, paletteSize, 1, 1234);
        // Block 1 covers bits 11 to 21, block 2 bits 22 to 32 and block 3 bits 33 to 43, so blocks
        // share bytes 2 and 4; writing 2047, all eleven bits set, makes any spill into a neighbour
        // show in its read-back.
        SoASectionLayout.writePackedIndex(seg, paletteSize, 2, 2047);
        SoASectionLayout.writePackedIndex(seg, paletteSize, 3, 567);

        assertEquals(1234, SoASectionLayout.readPackedIndex(seg, paletteSize, 1));
        assertEquals(2047, SoASectionLayout.readPackedIndex(seg, paletteSize, 2));
        assertEquals(567, SoASectionLayout.readPackedIndex(seg, paletteSize, 3));
    }
}
