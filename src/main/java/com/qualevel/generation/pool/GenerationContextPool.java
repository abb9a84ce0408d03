/*
 * Gives each thread its own lazily built GenerationContext through a ThreadLocal and keeps global
 * counts of how many were built and how many times one was handed out. acquire resets and returns
 * the same instance on every call from a thread until evict drops it.
 */
package com.qualevel.generation.pool;

import java.lang.ref.Cleaner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GenerationContextPool {

    private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/GenPool");

    private static final Cleaner CLEANER = Cleaner.create();
    private static final AtomicInteger contextsCreated  = new AtomicInteger(0);
    private static final AtomicLong    acquisitions      = new AtomicLong(0);

    private static final ThreadLocal<GenerationContext> THREAD_LOCAL =
        ThreadLocal.withInitial(() -> {
            var ctx = new GenerationContext();
            contextsCreated.incrementAndGet();
            LOGGER.trace("Created generation context for thread {}",
                Thread.currentThread().getName());
            return ctx;
        });

    private GenerationContextPool() {}

    /**
     * Acquires a {@link GenerationContext} for the current thread and resets it.
     */
    public static GenerationContext acquire() {
        var ctx = THREAD_LOCAL.get();
        // Because the instance is shared per thread, a second acquire on the same thread wipes the
        // buffers of a context still in use from the first.
        ctx.reset();
        acquisitions.incrementAndGet();
        return ctx;
    }

    /**
     * No-op -- contexts live thread-locally for the thread lifetime.
     */
    public static void release(GenerationContext ctx) {}

    public static void evict() {
        // The next acquire on this thread builds a fresh context and increments contextsCreated
        // again, so that counter tallies creations rather than live contexts.
        THREAD_LOCAL.remove();
    }

    public static int contextsCreated() {
        return contextsCreated.get();
    }

    public static long acquisitions() {
        return acquisitions.get();
    }

    public static long estimatedTotalMemory() {
        // Builds a throwaway context, allocating its full arrays, just to read the per-context
        // byte count, then multiplies that by the number of contexts created; the int count is
        // widened to long before the product.
        return contextsCreated.get() * new GenerationContext().memoryFootprint();
    }
}
