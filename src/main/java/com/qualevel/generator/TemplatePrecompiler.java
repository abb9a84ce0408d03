/*
 * Packs block-state ids into a direct buffer in native byte order and compares two such buffers
 * int by int.
 */
package com.qualevel.generator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TemplatePrecompiler {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/TemplatePrecompiler");

    private TemplatePrecompiler() {}

    public static ByteBuffer precompileBlockStates(int[] blockStateIds) {
        // Allocates 4 bytes per id; for example, 100 ids take 400 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(blockStateIds.length * 4)
                .order(ByteOrder.nativeOrder());
        IntBuffer intView = buffer.asIntBuffer();
        // Writing through the int view moves only the view's position, so the returned buffer
        // still starts at 0 and covers every id.
        intView.put(blockStateIds);
        return buffer;
    }

    public static boolean matchTemplate(ByteBuffer template, ByteBuffer candidate,
                                         int length) {
        // Compare both buffers as int views, element by element
        IntBuffer templateInts = template.asIntBuffer();
        IntBuffer candidateInts = candidate.asIntBuffer();

        for (int i = 0; i < length; i++) {
            // Absolute gets leave both positions unchanged. A length of 0 returns true, and a
            // length beyond either view's remaining ints throws IndexOutOfBoundsException.
            if (templateInts.get(i) != candidateInts.get(i)) return false;
        }
        return true;
    }
}
