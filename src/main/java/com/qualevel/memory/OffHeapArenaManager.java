package com.qualevel.memory;

import com.qualevel.config.AtlasConfig;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a shared pool of 128 KB ByteBuffers ({@link ByteBuffer#allocateDirect(int)}) to minimize
 * GC pressure from chunk I/O operations.
 */
public final class OffHeapArenaManager {

  private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/OffHeap");

  /** Maximum chunk serialized size: 128 KB. */
  public static final int CHUNK_BUFFER_SIZE = 131072;

  private static final ConcurrentLinkedQueue<ByteBuffer> POOL = new ConcurrentLinkedQueue<>();
  private static final AtomicLong allocatedBytes = new AtomicLong(0);

  private OffHeapArenaManager() {}

  /**
   * Claims a pooled 128 KB ByteBuffer. Falls back to a heap buffer if the global off-heap budget is
   * exceeded.
   *
   * @return a clean ByteBuffer ready for use
   */
  public static ByteBuffer claimBuffer() {
    ByteBuffer buf = POOL.poll();
    if (buf != null) {
      // clear resets position and limit only; bytes from the previous user stay in the buffer.
      buf.clear();
      return buf;
    }

    // This budget is counted by allocatedBytes here, separately from HOCSArenaManager's total.
    long budget = (long) AtlasConfig.get().offHeapBudgetMb * 1024L * 1024L;
    if (allocatedBytes.get() + CHUNK_BUFFER_SIZE > budget) {
      LOGGER.warn(
          "Off-heap budget exceeded ({} MB). Falling back to on-heap allocation.",
          AtlasConfig.get().offHeapBudgetMb);
      // The heap fallback is not counted, and releaseBuffer never pools it because it is not
      // direct.
      return ByteBuffer.allocate(CHUNK_BUFFER_SIZE);
    }

    // allocatedBytes only grows; releasing a buffer puts it back in POOL without subtracting.
    allocatedBytes.addAndGet(CHUNK_BUFFER_SIZE);
    return ByteBuffer.allocateDirect(CHUNK_BUFFER_SIZE);
  }

  /** Returns a buffer to the pool for reuse. Only direct buffers are pooled. */
  public static void releaseBuffer(ByteBuffer buffer) {
    if (buffer.isDirect() && buffer.capacity() == CHUNK_BUFFER_SIZE) {
      POOL.offer(buffer);
    }
  }
}
