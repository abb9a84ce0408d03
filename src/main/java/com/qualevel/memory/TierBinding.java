package com.qualevel.memory;

import java.nio.ByteBuffer;

import net.minecraft.class_2826;

/**
 * Typed binding for each memory tier. Discriminated by {@link Tier}.
 */
public sealed interface TierBinding
    permits TierBinding.Hot, TierBinding.Warm, TierBinding.Cold, TierBinding.Archived {

  /**
   * Each record returns a fixed Tier; AtlasTierProxy switches over these records, so a new
   * permitted type must be handled there too.
   */
  Tier tier();

  /**
   * Hot tier: the section is owned by the Vanilla chunk system (class_2826). The heap section
   * reference is retained for direct access.
   */
  record Hot(class_2826 heapSection) implements TierBinding {
    @Override
    public Tier tier() {
      return Tier.HOT;
    }
  }

  /**
   * Warm tier: the section is demoted to an off-heap ByteBuffer segment. The proxy decodes block
   * states from this segment on read.
   */
  record Warm(ByteBuffer segment, int paletteSize) implements TierBinding {
    /**
     * paletteSize must equal the one the segment was laid out with, since every SoASectionLayout
     * offset is derived from it.
     */
    @Override
    public Tier tier() {
      return Tier.WARM;
    }
  }

  /** Cold tier: the section data is held as a compressed byte array. */
  record Cold(byte[] compressedData, int originalSize, byte compressionTag) implements TierBinding {
    @Override
    public Tier tier() {
      return Tier.COLD;
    }
  }

  /** Archived tier: no section data is held in memory. */
  record Archived() implements TierBinding {
    @Override
    public Tier tier() {
      return Tier.ARCHIVED;
    }
  }
}
