package com.qualevel.containers;

public class     BitArray
{
	public     BitArray(int length) {
		this.length = length;
		 masks = new BitMask[memory_needed(length)];
		for (int i = 0; i < masks.length; ++i)
			masks[i] = new BitMask();
	}

	/* Mutators */
	public void	set(int index, boolean val) {
		// An index at or past length is ignored silently, unlike get.
		if (index < this.length)
			masks[index/32].set(index%32, val);
	}
	/* Accessors */
	public boolean get(int index) {
		if (index < this.length)
			return masks[index/32].get(index%32);
		throw new InternalError("Index out of range, exceptions not implemented");
	}
	public int length() {return this.length;}

	/* Utils */
	private int  memory_needed(int length) {
		return length/32 +
			( (length & 31) == 0 ? 0 : 1);
	}

	/* Members */
	protected BitMask[]		masks;
	private int			length;
}
