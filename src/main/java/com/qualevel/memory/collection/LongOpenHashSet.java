/*
 * Set of primitive long keys in one open-addressed array using linear probing with Robin Hood
 * placement, so no boxing is needed. Long.MIN_VALUE marks empty slots and cannot be stored. The
 * table length is a power of two so that a mask replaces modulo, and it doubles once size reaches
 * three quarters of it. Removal shifts later entries back instead of leaving tombstones, which
 * keeps the early exit in contains valid.
 */
package com.qualevel.memory.collection;

import java.util.Arrays;

public final class LongOpenHashSet {
	private static final long EMPTY = Long.MIN_VALUE;
	private static final float LOAD_FACTOR = 0.75f;
	private static final int MINIMUM_CAPACITY = 16;

	private long[] keys;
	private int size;
	private int resizeThreshold;

	public LongOpenHashSet() {
		this(MINIMUM_CAPACITY);
	}

	public LongOpenHashSet(int expectedSize) {
		// Example: expectedSize 100 gives 100 / 0.75 = 133, plus 1 is 134, rounded up to 256 slots
		// with a resize threshold of 192.
		int capacity = tableSizeFor(Math.max(MINIMUM_CAPACITY, (int) (expectedSize / LOAD_FACTOR) + 1));
		this.keys = new long[capacity];
		Arrays.fill(this.keys, EMPTY);
		this.size = 0;
		this.resizeThreshold = (int) (capacity * LOAD_FACTOR);
	}

	public boolean add(long key) {
		if (key == EMPTY) throw new IllegalArgumentException("Cannot store Long.MIN_VALUE (reserved as sentinel)");

		// Grows before probing, so a call that adds a key already present can still trigger a
		// resize.
		if (size >= resizeThreshold) {
			resize(keys.length * 2);
		}

		final int mask = keys.length - 1;
		int slot = hash(key) & mask;
		int dist = 0;

		while (true) {
			final long existing = keys[slot];

			if (existing == EMPTY) {
				keys[slot] = key;
				size++;
				return true;
			}

			if (existing == key) {
				return false;
			}

			// Robin Hood: displace entries that sit closer to their home slot
			final int existingDist = (slot - (hash(existing) & mask)) & mask;
			// The incoming key takes the slot and the displaced resident continues probing,
			// carrying its own distance.
			if (dist > existingDist) {
				keys[slot] = key;
				key = existing;
				dist = existingDist;
			}

			slot = (slot + 1) & mask;
			dist++;
		}
	}

	public boolean contains(long key) {
		if (key == EMPTY) return false;

		final int mask = keys.length - 1;
		int slot = hash(key) & mask;
		int dist = 0;

		while (true) {
			final long existing = keys[slot];
			if (existing == EMPTY) return false;
			if (existing == key) return true;

			final int existingDist = (slot - (hash(existing) & mask)) & mask;
			// Had the key been present, it would have displaced this resident, whose distance is
			// smaller, so the search can stop here.
			if (dist > existingDist) return false;

			slot = (slot + 1) & mask;
			dist++;
		}
	}

	public boolean remove(long key) {
		if (key == EMPTY) return false;

		final int mask = keys.length - 1;
		int slot = hash(key) & mask;

		while (true) {
			final long existing = keys[slot];
			if (existing == EMPTY) return false;
			if (existing == key) {
				shiftBack(slot, mask);
				size--;
				return true;
			}
			slot = (slot + 1) & mask;
		}
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		Arrays.fill(keys, EMPTY);
		size = 0;
	}

	public void forEach(final LongConsumer consumer) {
		for (long key : keys) {
			if (key != EMPTY) {
				consumer.accept(key);
			}
		}
	}

	// Backward-shift deletion: pull following displaced entries one slot back
	private void shiftBack(int slot, final int mask) {
		// Stops at an empty slot or at an entry already in its home slot, because moving such an
		// entry back would put it before its home.
		int next = (slot + 1) & mask;
		while (true) {
			final long nextKey = keys[next];
			if (nextKey == EMPTY) break;

			final int naturalSlot = hash(nextKey) & mask;
			final int dist = (next - naturalSlot) & mask;
			if (dist == 0) break;

			keys[slot] = nextKey;
			slot = next;
			next = (next + 1) & mask;
		}
		// The last slot vacated by the shift becomes empty.
		keys[slot] = EMPTY;
	}

	private void resize(final int newCapacity) {
		final long[] oldKeys = keys;
		keys = new long[newCapacity];
		Arrays.fill(keys, EMPTY);
		resizeThreshold = (int) (newCapacity * LOAD_FACTOR);
		size = 0;

		for (long key : oldKeys) {
			if (key != EMPTY) {
				// Re-adding rebuilds size from zero. The new threshold is already set above the
				// old count, so no nested resize happens.
				add(key);
			}
		}
	}

	private static int hash(long key) {
		// Mixes all 64 bits through shifts and multiplies, then folds the high half into the low
		// half, so the masked low bits depend on the whole key.
		key ^= key >>> 30;
		key *= 0xbf58476d1ce4e5b9L;
		key ^= key >>> 27;
		key *= 0x94d049bb133111ebL;
		key ^= key >>> 31;
		return (int) (key ^ (key >>> 32));
	}

	private static int tableSizeFor(final int cap) {
		// Rounds up to a power of two. For example, 134 gives 133, which has 24 leading zeros; -1
		// >>> 24 is 255, so the result is 256. The result is capped at 2^30.
		final int n = -1 >>> Integer.numberOfLeadingZeros(cap - 1);
		return (n < 0) ? 1 : (n >= (1 << 30)) ? (1 << 30) : n + 1;
	}

	@FunctionalInterface
	public interface LongConsumer {
		void accept(long key);
	}
}
