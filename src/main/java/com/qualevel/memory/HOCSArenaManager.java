package com.qualevel.memory;

import com.qualevel.config.AtlasConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-region arena allocator for the Hierarchical Off-heap Chunk Store. Each region owns a set of
 * direct buffers, one per allocation.
 *
 * <p>Memory budget is enforced by {@link AtlasConfig#offHeapBudgetMb}. When the budget is exceeded,
 * allocation returns null.
 */
public final class HOCSArenaManager {

  private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/HOCS");

  /** Byte alignment for chunk data within the arena. */
  private static final int CHUNK_ALIGNMENT = 64;

  // ── fields ────────────────────────────────────────────────────────────────

  /** Map of regionKey → buffer map (buffer id → ByteBuffer). */
  private final ConcurrentHashMap<Long, ConcurrentHashMap<Integer, ByteBuffer>> regionBuffers =
      new ConcurrentHashMap<>();

  /** Total off-heap bytes allocated. */
  private final AtomicLong totalAllocatedBytes = new AtomicLong(0);

  /** Source of unique buffer ids, so no buffer overwrites another in its region map. */
  private final AtomicInteger nextBufferId = new AtomicInteger(0);

  private final long maxOffHeapBytes;
  private volatile int hotRadius;
  private volatile int warmRadius;

  public HOCSArenaManager(AtlasConfig config) {
    // Widened to long before multiplying; in int arithmetic 4096 MB * 1024 * 1024 = 2^32 would
    // overflow.
    this.maxOffHeapBytes = (long) config.offHeapBudgetMb * 1024L * 1024L;
    this.hotRadius = config.hotRadius;
    this.warmRadius = config.warmRadius;
  }

  // ── public API ────────────────────────────────────────────────────────────

  /** Packs region coordinates into a single key. */
  public static long regionKey(int regionX, int regionZ) {
    // regionZ is masked to 32 unsigned bits so a negative Z cannot sign-extend over X; e.g. (1,
    // -1) gives 0x00000001FFFFFFFF.
    return ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
  }

  /**
   * Allocates off-heap buffer space for a chunk's serialized data. The returned buffer is
   * direct (off-heap).
   *
   * @param regionX region X coordinate
   * @param regionZ region Z coordinate
   * @param byteSize required allocation size in bytes
   * @return buffer for the chunk, or null if budget is exhausted
   */
  public ByteBuffer allocateChunk(int regionX, int regionZ, int byteSize) {
    // Checked against the unaligned byteSize, which is reserved in the same atomic step so
    // concurrent callers cannot all pass; the counter below grows by the rest of the aligned size.
    long current = totalAllocatedBytes.getAndAccumulate(
        byteSize, (total, size) -> total + size > maxOffHeapBytes ? total : total + size);
    if (current + byteSize > maxOffHeapBytes) {
      LOGGER.warn(
          "Off-heap budget exceeded ({} MB). Cannot allocate {} bytes.",
          maxOffHeapBytes / (1024 * 1024),
          byteSize);
      return null;
    }

    // Rounds up to a multiple of 64, which must stay a power of two; e.g. 100 gives 128, 128 stays
    // 128.
    int alignedSize = (byteSize + CHUNK_ALIGNMENT - 1) & ~(CHUNK_ALIGNMENT - 1);
    ByteBuffer buffer = ByteBuffer.allocateDirect(alignedSize).order(ByteOrder.LITTLE_ENDIAN);
    // With byteSize reserved above, the total grows by the aligned size, which equals the buffer's
    // capacity, so closeRegionArena subtracting capacities brings the total back.
    totalAllocatedBytes.addAndGet(alignedSize - byteSize);

    long key = regionKey(regionX, regionZ);
    // Buffers are tracked per region so closeRegionArena can sum their capacities. The put runs
    // inside compute, so it cannot land in a map that closeRegionArena has already removed.
    regionBuffers.compute(key, (k, buffers) -> {
      ConcurrentHashMap<Integer, ByteBuffer> target = buffers != null ? buffers : new ConcurrentHashMap<>();
      target.put(nextBufferId.getAndIncrement(), buffer);
      return target;
    });

    return buffer;
  }

  /**
   * Allocates a warm section, accounted under region (0, 0).
   */
  public ByteBuffer allocateWarmSection(int byteSize) {
    // All warm sections share region key (0, 0), so closeRegionArena(0, 0) drops them together
    // with that region's chunks.
    return allocateChunk(0, 0, byteSize);
  }

  /** Closes the arena for a region, dropping all associated buffers. */
  public void closeRegionArena(int regionX, int regionZ) {
    long key = regionKey(regionX, regionZ);
    // The map is removed before summing, so buffers allocated for this region afterwards go into a
    // new map and are not counted in freed.
    ConcurrentHashMap<Integer, ByteBuffer> buffers = regionBuffers.remove(key);
    if (buffers != null) {
      long freed = 0;
      for (ByteBuffer buf : buffers.values()) {
        freed += buf.capacity();
      }
      totalAllocatedBytes.addAndGet(-freed);
      LOGGER.debug(
          "Closing arena for region ({}, {}), {} buffers, freed {} bytes",
          regionX, regionZ, buffers.size(), freed);
      buffers.clear();
    }
  }

  public long totalAllocatedBytes() {
    return totalAllocatedBytes.get();
  }

  public int activeRegionCount() {
    return regionBuffers.size();
  }

  public int getHotRadius() {
    return hotRadius;
  }

  public int getWarmRadius() {
    return warmRadius;
  }

  public void shrinkHotRadius(int amount) {
    // The hot radius never drops below 2.
    int newRadius = Math.max(2, hotRadius - amount);
    if (newRadius != hotRadius) {
      LOGGER.info("Hot radius shrunk: {} -> {}", hotRadius, newRadius);
      hotRadius = newRadius;
    }
  }

  public void expandHotRadius(int amount) {
    // The upper bound comes from the current global config, not from the config given to the
    // constructor.
    int configMax = AtlasConfig.get().hotRadius;
    int newRadius = Math.min(configMax, hotRadius + amount);
    if (newRadius != hotRadius) {
      LOGGER.info("Hot radius expanded: {} -> {}", hotRadius, newRadius);
      hotRadius = newRadius;
    }
  }

  /** Emergency demotion hook; currently only logs the request. */
  public void emergencyDemoteAll() {
    LOGGER.warn("EMERGENCY: forcing demotion of all non-essential chunks to cold tier");
  }

  public void shutdown() {
    LOGGER.info(
        "Closing all HOCS region arenas ({} regions, {} bytes allocated)",
        regionBuffers.size(),
        totalAllocatedBytes.get());
    regionBuffers.values().forEach(ConcurrentHashMap::clear);
    regionBuffers.clear();
    // Reset to match the now empty maps.
    totalAllocatedBytes.set(0);
  }
}
