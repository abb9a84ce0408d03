/*
 * Single-precision complex numbers stored in the x and y of a Vec2f, with the real part in x and
 * the imaginary part in y. Instance methods change the receiver and return it for chaining, while
 * the static methods build new values.
 */
package com.qualevel.blas;

public class Complexf extends Vec2f {
	/**
	 * These are shared instances, and dot and invert change their receiver, so clone one before
	 * using it as a left operand.
	 */
	public static final Complexf C0 = new Complexf();
	public static final Complexf C1 = new Complexf(1.f, 0.f);
	public static final Complexf CI = new Complexf(0.f, 1.f);
	
	public Complexf() {super(0.f, 0.f);}
	public Complexf(float r, float i) {super(r,i);}
	private Complexf(Complexf c) {super(c);}
	
	public float getR() {return x;}
	public float getI() {return y;}
	
	/* Complex product */
	public Complexf dot(final Complexf v) {
		// v may be this, so its parts are saved too before x is overwritten.
		float tmpX = x,
			   tmpY = y,
			   vX = v.x,
			   vY = v.y;
		x = tmpX * vX - tmpY * vY;
		y = tmpX * vY + vX * tmpY;
		return this;
	}
	/* Scalar product */
	@Override public Complexf dot(float a) {
		x *= a;
		y *= a;
		return this;
	}
	/* Invertion */
	public Complexf invert() {
		// Conjugates, then scales by 1/(x²+y²). Example: 3+4i becomes 3-4i, c is 25, and the
		// result is 0.12-0.16i. Zero gives 1/0 = Infinity, and both parts become NaN.
		y = -y;
		float c = x*x + y*y;
		return dot(1.f/c);
	}
	
	@Override public Complexf	clone() {return new Complexf(this);}
	@Override public String	toString() {return "" + x +" + " + y +'i';}
	
	/* Static */
	public static Complexf inverse(final Complexf c) {
		// Same result as invert, but on a new object, so c is left unchanged.
		Complexf c1 = opposite(c);
		float c2 = c.x*c.x + c.y*c.y;
		return c1.dot(1.f/c2);
	}
	public static Complexf opposite(final Complexf c) {
		return new Complexf(c.x, -c.y);
	}
}
