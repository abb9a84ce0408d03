package com.qualevel.io.async;

import com.qualevel.config.AtlasConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating the appropriate async I/O backend.
 */
public final class AsyncIOBackendFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/IOBackend");

    private AsyncIOBackendFactory() {}

    /**
     * Create the best available backend based on configuration and platform.
     */
    public static AsyncIOBackend create(AtlasConfig config) {
        String backend = config.asyncBackend.toLowerCase(java.util.Locale.ROOT);
        int ioThreads = config.ioThreads;

        // "auto" is resolved by the OS probe. Every other value goes through the switch below,
        // where only "sync" (in any case) yields the synchronous backend.
        if ("auto".equals(backend)) {
            return selectBestBackend(ioThreads);
        }

        return switch (backend) {
            case "nio2" -> {
                LOGGER.info("Using NIO2 async I/O backend");
                yield new NIO2Backend(ioThreads);
            }
            case "sync" -> {
                LOGGER.info("Using synchronous I/O fallback");
                yield new SyncFallbackBackend(ioThreads);
            }
            // An unrecognised name gets NIO2, not the synchronous fallback, so a typo in config
            // still gives real file I/O.
            default -> {
                LOGGER.warn("Unknown I/O backend '{}', falling back to NIO2", backend);
                yield new NIO2Backend(ioThreads);
            }
        };
    }

    /**
     * Matching is a substring test on the lower-cased os.name. A missing property becomes "",
     * which matches nothing and ends at the synchronous fallback.
     */
    private static AsyncIOBackend selectBestBackend(int ioThreads) {
        // Known platforms use NIO2; anything else gets the synchronous fallback.
        String os = System.getProperty("os.name", "").toLowerCase();

        if (os.contains("linux")) {
            LOGGER.info("Linux detected — using NIO2 backend (io_uring available in future)");
            return new NIO2Backend(ioThreads);
        }

        if (os.contains("windows")) {
            LOGGER.info("Windows detected — using NIO2 backend (IOCP)");
            return new NIO2Backend(ioThreads);
        }

        if (os.contains("mac")) {
            LOGGER.info("macOS detected — using NIO2 backend (kqueue)");
            return new NIO2Backend(ioThreads);
        }

        LOGGER.info("Unknown OS — using synchronous I/O fallback");
        return new SyncFallbackBackend(ioThreads);
    }
}
