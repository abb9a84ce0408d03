/*
 * Moves a section of 16×16×16 states between three storage forms: a section object (hot), a
 * palette-indexed byte segment taken from the arena (warm), and a compressed byte array (cold).
 * Hot to warm gathers the distinct states into a palette, then writes a header, that palette and a
 * packed index per position into a zeroed segment; warm to hot reverses this position by position.
 * Warm to cold copies the whole segment and passes it to the adaptive compressor. Cold to warm
 * decompresses into a new arena segment and reads the palette size back from its header. Each
 * transition reports any thrown error to the safety system and returns null, as both
 * warm-producing paths also do when the arena gives no segment.
 */
package com.qualevel.memory;

import com.qualevel.core.IngeniumSafetySystem;
import com.qualevel.memory.compression.CompressionCodec;
import com.qualevel.memory.compression.ContentAdaptiveCompressor;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2826;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TierTransitionManager {
	private static final Logger LOGGER = LoggerFactory.getLogger("Atlas/TierTransition");

	/**
	 * Source of warm segments for both transitions that end in the warm tier.
	 */
	private final HOCSArenaManager arenaManager;

	public TierTransitionManager(HOCSArenaManager arenaManager) {
		this.arenaManager = arenaManager;
	}

	public TierBinding.Warm promoteHotToWarm(class_2826 section, int sectionY) {
		try {
			Map<class_2680, Integer> palette = buildPalette(section);
			int paletteSize = palette.size();
			// Keeps the size passed to computeSegmentSize and the header at one or more, even if
			// no state was gathered.
			if (paletteSize == 0) paletteSize = 1;

			int segmentSize = SoASectionLayout.computeSegmentSize(paletteSize);
			ByteBuffer seg = arenaManager.allocateWarmSection(segmentSize);
			if (seg == null) return null;

			// Clears every byte so that the segment's content depends only on the header, palette
			// and indices written below.
			for (int i = 0; i < seg.capacity(); i++) {
				seg.put(i, (byte) 0);
			}

			SoASectionLayout.writeHeader(seg, (short) sectionY, (short) paletteSize);

			// Write the palette and renumber each entry to its position in the segment
			int idx = 0;
			for (Map.Entry<class_2680, Integer> entry : palette.entrySet()) {
				int stateId = class_2248.method_9507(entry.getKey());
				SoASectionLayout.writePaletteEntry(seg, idx, stateId);
				// Replaces each map value with the palette position just written, so the lookups
				// below index the segment's palette. This matches the first-seen numbering
				// buildPalette already gave.
				entry.setValue(idx);
				idx++;
			}

			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						class_2680 state = section.method_12254(x, y, z);
						Integer paletteId = palette.get(state);
						// A state missing from the palette, for example one that changed in the
						// section after buildPalette ran, is stored as entry 0.
						if (paletteId == null) paletteId = 0;

						int blockIndex = SoASectionLayout.blockIndex(x, y, z);
						SoASectionLayout.writePackedIndex(seg, paletteSize, blockIndex, paletteId);
					}
				}
			}

			return new TierBinding.Warm(seg, paletteSize);
		} catch (Throwable t) {
			IngeniumSafetySystem.reportFailure("TierTransition:hotToWarm", t);
			return null;
		}
	}

	public TierBinding.Hot promoteWarmToHot(TierBinding.Warm warm) {
		try {
			ByteBuffer seg = warm.segment();
			int paletteSize = warm.paletteSize();

			class_2680[] palette = new class_2680[paletteSize];
			for (int i = 0; i < paletteSize; i++) {
				int stateId = SoASectionLayout.readPaletteEntry(seg, i);
				palette[i] = class_2248.method_9531(stateId);
			}

			class_2826 section = new class_2826(null);

			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						int blockIndex = SoASectionLayout.blockIndex(x, y, z);
						int paletteId = SoASectionLayout.readPackedIndex(seg, paletteSize, blockIndex);
						// Clamp out-of-range indices to the last palette entry
						class_2680 state = palette[Math.min(paletteId, paletteSize - 1)];
						section.method_12256(x, y, z, state, false);
					}
				}
			}

			return new TierBinding.Hot(section);
		} catch (Throwable t) {
			IngeniumSafetySystem.reportFailure("TierTransition:warmToHot", t);
			return null;
		}
	}

	public TierBinding.Cold demoteWarmToCold(TierBinding.Warm warm) {
		try {
			ByteBuffer seg = warm.segment();
			// Uses capacity with absolute reads, so the whole segment is copied whatever its
			// position or limit, and the buffer's position is left unchanged.
			int rawSize = seg.capacity();
			byte[] rawBytes = new byte[rawSize];
			for (int i = 0; i < rawSize; i++) {
				rawBytes[i] = seg.get(i);
			}

			ContentAdaptiveCompressor.CompressedSection compressed = ContentAdaptiveCompressor.compress(rawBytes);

			LOGGER.debug("Warm\u2192Cold compression: {} \u2192 {} bytes ({})",
					rawSize, compressed.data().length, compressed.codec().name());

			// The raw size is kept as the original length because RLE decompression allocates its
			// output from it and checks against it.
			return new TierBinding.Cold(compressed.data(), rawSize, compressed.codec().tag());
		} catch (Throwable t) {
			IngeniumSafetySystem.reportFailure("TierTransition:warmToCold", t);
			return null;
		}
	}

	public TierBinding.Warm promoteColdToWarm(TierBinding.Cold cold) {
		try {
			// The stored tag selects the codec. An unknown tag throws, which the catch below turns
			// into a null result.
			CompressionCodec codec = ContentAdaptiveCompressor.codecForTag(cold.compressionTag());
			byte[] decompressed = codec.decompress(cold.compressedData(), cold.originalSize());

			ByteBuffer seg = arenaManager.allocateWarmSection(decompressed.length);
			if (seg == null) return null;

			for (int i = 0; i < decompressed.length; i++) {
				seg.put(i, decompressed[i]);
			}

			// The palette size is not kept in the cold binding, so it is recovered from the
			// decompressed header.
			int paletteSize = SoASectionLayout.readPaletteSize(seg);

			LOGGER.debug("Cold\u2192Warm decompression: {} \u2192 {} bytes",
					cold.compressedData().length, decompressed.length);

			return new TierBinding.Warm(seg, paletteSize);
		} catch (Throwable t) {
			IngeniumSafetySystem.reportFailure("TierTransition:coldToWarm", t);
			return null;
		}
	}

	private static Map<class_2680, Integer> buildPalette(class_2826 section) {
		Map<class_2680, Integer> palette = new LinkedHashMap<>();
		for (int y = 0; y < 16; y++) {
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					class_2680 state = section.method_12254(x, y, z);
					// Numbers states in first-seen order over y, then z, then x: the state at
					// (0,0,0) gets 0, and the next different state found gets 1.
					palette.putIfAbsent(state, palette.size());
				}
			}
		}
		return palette;
	}
}
