/*
 * Classifies JVM heap usage into a pressure level. tick samples used memory against the maximum at
 * most once a second and stores the level, which getPressure returns until the next sample.
 */
package com.qualevel.memory;

import com.qualevel.config.AtlasConfig;

import java.util.concurrent.atomic.AtomicReference;

public final class MemoryPressureService {
  private static final AtomicReference<MemoryPressureLevel> currentLevel =
      new AtomicReference<>(MemoryPressureLevel.NORMAL);
  private static long lastCheckMs = 0;

  private MemoryPressureService() {}

  public static void tick() {
    long now = System.currentTimeMillis();
    // Calls within 1000 ms of the last sample return early and keep the previous level.
    if (now - lastCheckMs < 1000) return;
    lastCheckMs = now;

    Runtime runtime = Runtime.getRuntime();
    long max = runtime.maxMemory();
    long used = runtime.totalMemory() - runtime.freeMemory();
    double usage = (double) used / max;

    AtlasConfig config = AtlasConfig.get();
    // Critical is tested first and both tests are strict, so usage exactly at a threshold falls to
    // the lower level.
    if (usage > config.memoryPressureCriticalThreshold) {
      currentLevel.set(MemoryPressureLevel.CRITICAL);
    } else if (usage > config.memoryPressureHighThreshold) {
      currentLevel.set(MemoryPressureLevel.HIGH);
    } else {
      currentLevel.set(MemoryPressureLevel.NORMAL);
    }
  }

  public static MemoryPressureLevel getPressure() {
    return currentLevel.get();
  }
}
