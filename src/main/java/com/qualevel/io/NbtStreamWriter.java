package com.qualevel.io;

import com.qualevel.api.BufferProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_2487;
import net.minecraft.class_2507;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NBT serialization helper with a configurable {@link BufferProvider}.
 *
 * <p>Wraps Minecraft's NbtIo to convert NBT compounds to and from byte arrays,
 * using a reusable per-thread {@link ByteArrayOutputStream} for serialization.
 * The active {@link BufferProvider} is held for callers that need it.</p>
 */
public final class NbtStreamWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/IO/NbtStream");

    /** Initial buffer capacity for stream-based serialization. */
    private static final int INITIAL_BUFFER_SIZE = 16 * 1024; // 16 KB

    /** The active buffer provider. */
    private static final AtomicReference<BufferProvider> BUFFER_PROVIDER =
            new AtomicReference<>(BufferProvider.heap());

    /** Thread-local serialization streams for reuse. */
    private static final ThreadLocal<ByteArrayOutputStream> THREAD_BUFFER =
            ThreadLocal.withInitial(() -> new ByteArrayOutputStream(INITIAL_BUFFER_SIZE));

    private NbtStreamWriter() { }

    // ============================================================
    // Core serialization/deserialization
    // ============================================================

    /**
     * Serializes an NBT compound to a byte array.
     *
     * <p>The thread-local buffer is reset before use and the returned array
     * is a copy of its contents.</p>
     *
     * @param tag the NBT compound to serialize
     * @return the serialized bytes
     * @throws IOException if serialization fails
     */
    public static byte[] serialize(class_2487 tag) throws IOException {
        ByteArrayOutputStream baos = THREAD_BUFFER.get();
        // reset drops bytes left from this thread's previous call but keeps the grown capacity. A
        // large chunk keeps that memory held for the thread's lifetime.
        baos.reset();

        // Closing the DataOutputStream flushes it. Closing a ByteArrayOutputStream has no effect,
        // so the thread-local stream stays usable.
        try (DataOutputStream dos = new DataOutputStream(baos)) {
            class_2507.method_10628(tag, dos);
        }

        // toByteArray copies the contents, so the result stays valid after the next call on this
        // thread resets the buffer.
        return baos.toByteArray();
    }

    /**
     * Deserializes a byte array to an NBT compound.
     *
     * @param data the serialized bytes
     * @return the deserialized NBT compound
     * @throws IOException if deserialization fails
     */
    public static class_2487 deserialize(byte[] data) throws IOException {
        // A malformed or truncated input surfaces as an exception to the caller. No partial
        // compound is returned.
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data))) {
            return class_2507.method_10627(dis);
        }
    }

    // ============================================================
    // BufferProvider management
    // ============================================================

    /**
     * Registers a custom {@link BufferProvider}.
     *
     * @param provider the provider to set
     * @throws IllegalArgumentException if provider is {@code null}
     */
    public static void setBufferProvider(BufferProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("BufferProvider must not be null");
        }
        // The AtomicReference makes a provider set on one thread visible to getBufferProvider on
        // others. The last call wins.
        BUFFER_PROVIDER.set(provider);
        LOGGER.info("Serialization buffer provider set: {}", provider.getClass().getSimpleName());
    }

    /**
     * Returns the active buffer provider.
     *
     * @return the current provider
     */
    public static BufferProvider getBufferProvider() {
        return BUFFER_PROVIDER.get();
    }
}
