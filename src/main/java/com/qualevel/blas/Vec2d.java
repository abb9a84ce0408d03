package com.qualevel.blas;

/**
 * A mutable pair of doubles. dot changes this vector and returns it for chaining.
 */
public class Vec2d {
	public double x, y;

	public Vec2d(double x, double y) {this.x = x; this.y = y;}
	public Vec2d(Vec2d v) {this(v.x, v.y);}

	/* Scalar product, in place */
	public Vec2d dot(double a) {
		x *= a;
		y *= a;
		return this;
	}

	@Override public Vec2d	clone() {return new Vec2d(this);}
}
