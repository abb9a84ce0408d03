/*
 * Two-dimensional bit grid stored as one BitArray per column: x picks the column and y the bit
 * within it.
 */
package com.qualevel.containers;

public class BitMatrix {
	public BitMatrix(int width, int height) {
		mat = new BitArray[width];
		for (int i = 0; i < width; ++i)
			mat[i] = new BitArray(height);
	}

	/* Mutators */
	public void set(int x, int y, boolean value) {
		// An x past width is ignored, just as BitArray ignores a y past height.
		if (x < mat.length)
				mat[x].set(y, value);
	}
	public boolean get(int x, int y) {
		if (x < mat.length)
			return mat[x].get(y);
		throw new InternalError("Index out of range, exceptions not implemented");
	}

	/* Accessors */
	public int width() {return mat.length;}
	/**
	 * Reads the first column, so a zero-width matrix throws here.
	 */
	public int height() {return mat[0].length();}

	/* Members */
	private BitArray[] mat;
}
