/*
 * Picks run-length encoding or a plain copy for each input, and maps stored tags back to codecs.
 */
package com.qualevel.memory.compression;

public final class ContentAdaptiveCompressor {

	private static final double COMPRESSION_ACCEPT_RATIO = 0.90;

	private ContentAdaptiveCompressor() {
	}

	public record CompressedSection(
			byte[] data,
			int originalLength,
			CompressionCodec codec) {
	}

	public static CompressedSection compress(byte[] raw) {
		byte[] rleCompressed = RleCodec.INSTANCE.compress(raw);
		// Example: 4096 raw bytes that encode to 3800 give a ratio of about 0.93, which is not
		// below 0.90, so the copy is kept. Empty input gives 0/0 = NaN, which also fails the test.
		double rleRatio = (double) rleCompressed.length / raw.length;

		// Use RLE only when it saves enough space; otherwise store raw
		if (rleRatio < COMPRESSION_ACCEPT_RATIO) {
			return new CompressedSection(rleCompressed, raw.length, RleCodec.INSTANCE);
		}

		return new CompressedSection(raw.clone(), raw.length, RawCodec.INSTANCE);
	}

	public static byte[] decompress(CompressedSection section) {
		return section.codec().decompress(section.data(), section.originalLength());
	}

	public static CompressionCodec codecForTag(byte tag) {
		return switch (tag) {
			case 0 -> RawCodec.INSTANCE;
			case 1 -> RleCodec.INSTANCE;
			// Only tags 0 and 1 decode; any other tag throws.
			default -> throw new IllegalArgumentException(
					"Unsupported compression tag: " + tag + " (LZ4/ZSTD not yet implemented)");
		};
	}
}
