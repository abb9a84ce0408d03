package com.qualevel.memory;

/**
 * Represents the four memory tiers in Atlas. Each tier corresponds to a different storage backend
 * and access pattern.
 */
public enum Tier {
  /** Hot tier: sections held on the heap. Active gameplay chunks. */
  HOT,
  /** Warm tier: sections demoted to off-heap ByteBuffer segments. */
  WARM,
  /** Cold tier: sections held as compressed data. */
  COLD,
  /** Archived tier: no section data is held in memory. */
  ARCHIVED
}
