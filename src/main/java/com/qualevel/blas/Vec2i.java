package com.qualevel.blas;

/**
 * A mutable pair of ints. add changes this vector and returns it for chaining.
 */
public class Vec2i {
	public int x, y;

	public Vec2i(int x, int y) {this.x = x; this.y = y;}
	public Vec2i(Vec2i v) {this(v.x, v.y);}

	/* Component-wise sum, in place */
	public Vec2i add(final Vec2i v) {
		x += v.x;
		y += v.y;
		return this;
	}

	@Override public Vec2i	clone() {return new Vec2i(this);}
}
