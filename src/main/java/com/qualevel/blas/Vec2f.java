package com.qualevel.blas;

/**
 * A mutable pair of floats. dot changes this vector and returns it for chaining.
 */
public class Vec2f {
	public float x, y;

	public Vec2f(float x, float y) {this.x = x; this.y = y;}
	public Vec2f(Vec2f v) {this(v.x, v.y);}

	/* Scalar product, in place */
	public Vec2f dot(float a) {
		x *= a;
		y *= a;
		return this;
	}

	@Override public Vec2f	clone() {return new Vec2f(this);}
}
