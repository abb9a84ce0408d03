/*
 * Checks that ColumnarChunkStorage keeps section positions when one is null: three sections with
 * the first null encode and decode with count 3, and the second and third come back at indexes 1
 * and 2.
 */
package com.qualevel.io.columnar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ColumnarTest {

    @Test
    void nullSectionKeepsLaterSectionsAtTheirLevel() {
        byte[] second = new byte[8192];
        byte[] third = new byte[8192];
        Arrays.fill(second, (byte) 2);
        Arrays.fill(third, (byte) 3);
        ColumnarChunkStorage storage = new ColumnarChunkStorage();

        byte[] encoded = storage.encode(3, new byte[][] {null, second, third}, null, null, null, null, null);
        byte[][] blocks = storage.decodeBlocks(encoded, 3);

        assertArrayEquals(second, blocks[1]);
        assertArrayEquals(third, blocks[2]);
    }
}
