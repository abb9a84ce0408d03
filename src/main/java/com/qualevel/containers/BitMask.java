/*
 * Holds 32 flags in one int, and bit i is read and written through a shifted mask.
 */
package com.qualevel.containers;

public class 		BitMask {
	public static final int SIZEOFWORD = 32;

	public BitMask()				{mask = 0;}
	public BitMask(BitMask b)		{mask = b.mask;}

	public void		set(int index, final boolean val) {
		index &= SIZEOFWORD - 1;
		// Sets the bit first, and the XOR then clears it when val is false.
		mask |= 1 << index;
		if (!val)
			mask ^= 1 << index;
	}
	public boolean		get(int index) {
		final boolean[] bits = {false, true};
		index &= SIZEOFWORD - 1;
		// Uses >>> rather than >>, so bit 31 gives 1, not -1, as the table index.
		final int val = (mask & (1<<index)) >>> index;
		return bits[val];
	}

	public int			getMask() {return mask;}

	private int		mask;
}
