package com.qualevel.blas;

/**
 * Arithmetic methods overwrite this and return it for chaining. Call them on clone() when the
 * operand must be kept, including the shared constants.
 */
public class Complexd extends Vec2d {
	public static final Complexd C0 = new Complexd();
	public static final Complexd C1 = new Complexd(1.f, 0.f);
	public static final Complexd CI = new Complexd(0.f, 1.f);
	
	public Complexd() {super(0.d, 0.d);}
	public Complexd(double r, double i) {super(r,i);}
	private Complexd(Complexd c) {super(c);}
	
	public double getR() {return x;}
	public double getI() {return y;}
	
	/* Complex product */
	public Complexd dot(final Complexd v) {
		// Save both parts of both operands first, because x is overwritten before y is computed
		// and v may be this. Example: (1+2i)(3+4i) gives -5+10i.
		double tmpX = x,
			   tmpY = y,
			   vX = v.x,
			   vY = v.y;
		x = tmpX * vX - tmpY * vY;
		y = tmpX * vY + vX * tmpY;
		return this;
	}
	/* Scalar product */
	@Override public Complexd dot(double a) {
		x *= a;
		y *= a;
		return this;
	}
	/* Invertion */
	public Complexd invert() {
		y = -y;
		double c = x*x + y*y;
		return dot(1.d/c);
	}
	
	@Override public Complexd	clone() {return new Complexd(this);} 
	@Override public String	toString() {return "" + x +" + " + y +'i';}
	
	/* Static */
	public static Complexf inverse(final Complexf c) {
		Complexf c1 = opposite(c);
		float c2 = c.x*c.x + c.y*c.y;
		return c1.dot(1.f/c2);
	}
	public static Complexf opposite(final Complexf c) {
		return new Complexf(c.x, -c.y);
	}
}
