package com.qualevel.memory;

import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_4153;

/** Ensures evicted chunks and sections are properly dereferenced from vanilla's internal maps. */
public final class AggressiveUnloader {
  private AggressiveUnloader() {}

  /**
   * Three calls run in order for one position; an exception from the first call skips the other
   * two.
   */
  public static void onChunkUnload(class_1923 pos, class_4153 poiManager) {
    poiManager.method_20436(pos);
    pos.method_17885();
    pos.method_17886();
  }

  public static void periodicSweep(class_3218 level) {}
}
