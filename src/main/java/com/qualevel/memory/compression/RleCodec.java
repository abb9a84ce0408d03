/*
 * Run-length codec with tag 1: each run of equal bytes becomes a length field followed by that
 * byte. Decompression reads pairs until the output is full. It throws if the stream ends early or
 * the total differs from the expected length.
 */
package com.qualevel.memory.compression;

import java.io.ByteArrayOutputStream;

public final class RleCodec implements CompressionCodec {
	public static final RleCodec INSTANCE = new RleCodec();

	private static final int SHORT_RUN_MAX = 127;
	private static final int LONG_RUN_MARKER = 0x80;
	private static final int LONG_RUN_MAX = 32767;

	private RleCodec() {
	}

	@Override
	public byte[] compress(byte[] raw) {
		if (raw.length == 0)
			return new byte[0];

		ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 2);
		int i = 0;

		while (i < raw.length) {
			byte current = raw[i];
			int runLength = 1;

			// Caps a run at 32767 so its length fits in 15 bits. A run of 40000 equal bytes
			// becomes runs of 32767 and 7233.
			while (i + runLength < raw.length && raw[i + runLength] == current && runLength < LONG_RUN_MAX) {
				runLength++;
			}

			writeRunLength(out, runLength);
			out.write(current & 0xFF);
			i += runLength;
		}

		return out.toByteArray();
	}

	@Override
	public byte[] decompress(byte[] compressed, int originalLength) {
		byte[] result = new byte[originalLength];
		int srcPos = 0;
		int dstPos = 0;

		while (srcPos < compressed.length && dstPos < originalLength) {
			int runLength = readRunLength(compressed, srcPos);
			// Any length above 127 can only have come from the two-byte form, so it tells how many
			// header bytes to skip.
			srcPos += (runLength > SHORT_RUN_MAX) ? 2 : 1;

			if (srcPos >= compressed.length) {
				throw new IllegalStateException("RLE stream truncated: expected value byte at offset " + srcPos);
			}

			byte value = compressed[srcPos];
			srcPos++;

			// Clamping keeps a run that overshoots from writing past the result. Pairs left over
			// once the output is full are ignored.
			int end = Math.min(dstPos + runLength, originalLength);
			while (dstPos < end) {
				result[dstPos++] = value;
			}
		}

		if (dstPos != originalLength) {
			throw new IllegalStateException(
					"RLE decompress size mismatch: expected " + originalLength + ", got " + dstPos);
		}

		return result;
	}

	@Override
	public byte tag() {
		return 1;
	}

	@Override
	public String name() {
		return "RLE";
	}

	// Runs up to 127 take one byte; longer runs take two, with the high bit of the first set
	private static void writeRunLength(ByteArrayOutputStream out, int length) {
		if (length <= SHORT_RUN_MAX) {
			out.write(length);
		} else {
			// Example: 300 is 0x12C, written as 0x81 and then 0x2C.
			out.write(LONG_RUN_MARKER | (length >> 8));
			out.write(length & 0xFF);
		}
	}

	private static int readRunLength(byte[] data, int offset) {
		int first = data[offset] & 0xFF;
		if ((first & LONG_RUN_MARKER) == 0) {
			return first;
		}
		if (offset + 1 >= data.length) {
			throw new IllegalStateException("RLE stream truncated: expected second length byte");
		}
		int second = data[offset + 1] & 0xFF;
		// Reverses the two-byte form: (0x81 & 0x7F) << 8 | 0x2C = 300.
		return ((first & 0x7F) << 8) | second;
	}
}
