/*
 * Two-dimensional iterator that starts at (0,0). inc moves it by step through Vec2i.add, and
 * inRange holds while both coordinates stay below range.
 */
package com.qualevel.iterators;

import com.qualevel.blas.Vec2i;

public class Range {
	public Range(Vec2i range, Vec2i step) {
		this.range = range;
		this.step = step;
		this.it = new Vec2i(0,0);
	}
	public Vec2i get()	{return this.it.clone();}
	public int getX()	{return this.it.x;}
	public int getY()	{return this.it.y;}

	public void inc() {
		this.it.add(this.step);
	}
	public boolean inRange() {
		// Both coordinates must be below their bounds: with range (3,5), (2,4) is in range but
		// (3,0) is not.
		if (this.it.x < this.range.x && this.it.y < this.range.y)
			return true;
		return false;
	}
	public void reset() {
		it.y = it.x = 0;
	}

	private final Vec2i range,
					  step;
	private Vec2i it;
}
