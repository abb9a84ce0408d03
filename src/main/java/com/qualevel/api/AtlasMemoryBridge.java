package com.qualevel.api;

/**
 * Allows a memory provider (like Vapor) to provide its own off-heap memory
 * allocation for ATLAS's serialization buffers.
 */
public interface AtlasMemoryBridge {
    /**
     * The provider replaces the source of serialization buffers; BufferProvider.heap() gives plain
     * heap buffers.
     */
    void setSerializationBufferProvider(BufferProvider provider);
}
