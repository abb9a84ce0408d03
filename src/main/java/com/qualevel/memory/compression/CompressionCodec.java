/*
 * Reversible byte codec; its tag identifies it in stored data for later decoding.
 */
package com.qualevel.memory.compression;

public sealed interface CompressionCodec permits RawCodec, RleCodec {
	byte[] compress(byte[] raw);

	byte[] decompress(byte[] compressed, int originalLength);

	byte tag();

	String name();
}
