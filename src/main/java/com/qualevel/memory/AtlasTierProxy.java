package com.qualevel.memory;

import com.qualevel.core.IngeniumSafetySystem;

import java.nio.ByteBuffer;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2826;

/**
 * Proxy that wraps a {@link TierBinding} and provides tier-aware block-state access. The binding is
 * held in a volatile field, so readers always see the most recently set tier.
 */
public final class AtlasTierProxy {

  /**
   * Volatile so a transitionTo on one thread is seen by readers on others; each read method loads
   * it once into its switch, so one call always works on a single binding.
   */
  private volatile TierBinding binding;

  public AtlasTierProxy(TierBinding binding) {
    this.binding = binding;
  }

  public static AtlasTierProxy ofHot(class_2826 section) {
    return new AtlasTierProxy(new TierBinding.Hot(section));
  }

  public static AtlasTierProxy ofWarm(ByteBuffer segment, int paletteSize) {
    return new AtlasTierProxy(new TierBinding.Warm(segment, paletteSize));
  }

  public TierBinding getBinding() {
    return binding;
  }

  public Tier getCurrentTier() {
    return binding.tier();
  }

  /**
   * The old binding is simply dropped; nothing here releases its segment or buffers.
   */
  public void transitionTo(TierBinding newBinding) {
    this.binding = newBinding;
  }

  // ── block access ──────────────────────────────────────────────────────────

  /**
   * Returns the block state at local section coordinates. Only Hot and Warm tiers return real data.
   */
  public class_2680 getBlockState(int x, int y, int z) {
    // The switch over the sealed interface has no default, so adding a TierBinding type stops this
    // from compiling until it is handled here.
    return switch (binding) {
      case TierBinding.Hot hot -> {
        class_2826 section = hot.heapSection();
        yield section.method_12254(x, y, z);
      }
      case TierBinding.Warm warm -> decodeFromWarmSegment(warm.segment(), warm.paletteSize(), x, y, z);
      // Cold and Archived data is never decoded; reads get the default state of
      // class_2246.field_10124.
      case TierBinding.Cold cold -> {
        yield class_2246.field_10124.method_9564();
      }
      case TierBinding.Archived archived -> {
        yield class_2246.field_10124.method_9564();
      }
    };
  }

  /** Returns whether this section contains only air. */
  public boolean hasOnlyAir() {
    return switch (binding) {
      case TierBinding.Hot hot -> {
        class_2826 section = hot.heapSection();
        yield section.method_38292();
      }
      // With a palette of size 0 or 1 every packed index is 0, so checking palette entry 0 is
      // enough; a failed read gives -1.
      case TierBinding.Warm warm -> warm.paletteSize() <= 1
          && readFirstPaletteBlockId(warm) == class_2248.method_9507(class_2246.field_10124.method_9564());
      case TierBinding.Cold cold -> false; // conservative: assume has blocks
      case TierBinding.Archived archived -> false;
    };
  }

  // ── private helpers ───────────────────────────────────────────────────────

  private static class_2680 decodeFromWarmSegment(
      ByteBuffer seg, int paletteSize, int x, int y, int z) {
    // Any Throwable, including a read past the buffer, is reported and replaced by the default
    // state, so a bad segment cannot throw out of getBlockState.
    try {
      int blockIndex = SoASectionLayout.blockIndex(x, y, z);
      int paletteId = SoASectionLayout.readPackedIndex(seg, paletteSize, blockIndex);
      int blockStateId = SoASectionLayout.readPaletteEntry(seg, paletteId);
      return class_2248.method_9531(blockStateId);
    } catch (Throwable t) {
      IngeniumSafetySystem.reportFailure("AtlasTierProxy:decodeWarm", t);
      return class_2246.field_10124.method_9564();
    }
  }

  private static int readFirstPaletteBlockId(TierBinding.Warm warm) {
    // Returns the first palette entry, or -1 if it cannot be read.
    try {
      return SoASectionLayout.readPaletteEntry(warm.segment(), 0);
    } catch (Throwable t) {
      return -1;
    }
  }
}
