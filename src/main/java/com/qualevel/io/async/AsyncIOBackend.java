package com.qualevel.io.async;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for asynchronous I/O backends.
 */
public interface AsyncIOBackend {

    /**
     * Submit an async read operation.
     *
     * @param fileDescriptor os-level file handle
     * @param offset         absolute file offset
     * @param size           bytes to read
     * @return future with the read data
     */
    CompletableFuture<byte[]> readAsync(long fileDescriptor, long offset, int size);

    /**
     * Submit an async write operation.
     *
     * @param fileDescriptor os-level file handle
     * @param data           data to write
     * @param offset         absolute file offset
     * @return future that completes when write is done
     */
    CompletableFuture<Void> writeAsync(long fileDescriptor, byte[] data, long offset);

    /** Backend name for logging. */
    String name();

    /** Release resources. */
    void shutdown();
}
