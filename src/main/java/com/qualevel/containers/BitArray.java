/*
 * Fixed-length array of booleans packed 32 to a BitMask word. Bit i lives in word i/32 at position
 * i%32.
 */
package com.qualevel.containers;

public class     BitArray
{
	public     BitArray(int length) {
		this.length = length;
		 // Rounds up, so a length of 33 needs 2 words and a length of 0 needs none.
		 masks = new BitMask[memory_needed(length)];
		for (int i = 0; i < masks.length; ++i)
			masks[i] = new BitMask();
	}

	/* Mutators */
	public void	set(int index, boolean val) {
		// An index at or past length is silently ignored.
		if (index < this.length)
			masks[index/BitMask.SIZEOFWORD].set(index%BitMask.SIZEOFWORD, val);
	}
	/* Accessors */
	public boolean get(int index) {
		if (index < this.length)
			return masks[index/BitMask.SIZEOFWORD].get(index%BitMask.SIZEOFWORD);
		throw new InternalError("Index out of range, exceptions not implemented");
	}
	public int length() {return this.length;}

	/* Utils */
	private int  memory_needed(int length) {
		// The AND works as a remainder only because SIZEOFWORD is a power of two.
		return length/BitMask.SIZEOFWORD +
			( (length & (BitMask.SIZEOFWORD - 1)) == 0 ? 0 : 1);
	}

	/* Members */
	protected BitMask[]		masks;
	private int			length;
}
