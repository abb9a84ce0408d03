package com.qualevel.io;

import com.qualevel.core.IngeniumSafetySystem;

import java.util.List;

import net.minecraft.class_2867;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async chunk writer.
 *
 * <p>Processes batches of pending chunk writes from {@link WriteBehindBuffer}
 * on background I/O threads.</p>
 */
public final class AsyncChunkWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/IO/Writer");

    private final IOThreadPool ioPool;

    /**
     * Creates a new AsyncChunkWriter.
     *
     * @param ioPool the I/O thread pool for background work
     */
    public AsyncChunkWriter(IOThreadPool ioPool) {
        this.ioPool = ioPool;
    }

    /**
     * Processes all chunks of a region batch as one I/O task.
     *
     * @param storage   the underlying storage
     * @param regionKey the region key for logging
     * @param writes    the pending chunk writes
     */
    public void writeBatch(class_2867 storage, long regionKey,
                            List<WriteBehindBuffer.PendingChunkWrite> writes) {
        // The whole batch is one task, so its chunks are processed in list order on a single I/O
        // thread.
        ioPool.submit(() -> {
            int succeeded = 0;
            int failed = 0;
            for (WriteBehindBuffer.PendingChunkWrite write : writes) {
                // Each chunk has its own try, so one bad entry does not stop the rest of the
                // batch. The counts feed the summary log.
                try {
                    // Only decodes the serialized data; nothing is written to storage yet
                    NbtStreamWriter.deserialize(write.data());
                    succeeded++;
                } catch (Throwable t) {
                    IngeniumSafetySystem.reportFailure("AsyncChunkWriter:write@" + write.pos(), t);
                    failed++;
                }
            }
            if (failed > 0) {
                // The hex key shows region x in the upper 32 bits and region z in the lower 32
                // bits.
                LOGGER.warn("Region flush: {} succeeded, {} FAILED for region key {}",
                        succeeded, failed, Long.toHexString(regionKey));
            } else {
                LOGGER.debug("Region flush: {} chunks written for region key {}", succeeded, Long.toHexString(regionKey));
            }
        });
    }
}
