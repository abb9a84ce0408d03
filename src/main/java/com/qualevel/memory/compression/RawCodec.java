/*
 * Identity codec with tag 0: both directions return a copy of the input, and decompress ignores
 * the expected length.
 */
package com.qualevel.memory.compression;

public final class RawCodec implements CompressionCodec {
	public static final RawCodec INSTANCE = new RawCodec();

	private RawCodec() {
	}

	@Override
	public byte[] compress(byte[] raw) {
		return raw.clone();
	}

	@Override
	public byte[] decompress(byte[] compressed, int originalLength) {
		return compressed.clone();
	}

	@Override
	public byte tag() {
		return 0;
	}

	@Override
	public String name() {
		return "RAW";
	}
}
