package com.qualevel.api;

import java.nio.ByteBuffer;

/**
 * One abstract method, so a lambda or method reference can serve as a provider.
 */
@FunctionalInterface
public interface BufferProvider {
    /**
     * Allocates a ByteBuffer of the requested size.
     * Implementors are responsible for managing the memory and releasing it later if needed.
     */
    ByteBuffer acquire(int capacity);
    
    /**
     * Standard implementation using heap buffers from ByteBuffer.allocate.
     */
    static BufferProvider heap() {
        // Heap buffers are reclaimed by the garbage collector and need no release. A negative
        // capacity throws IllegalArgumentException.
        return ByteBuffer::allocate;
    }
}
