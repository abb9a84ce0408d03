package com.qualevel.containers;

import java.util.Arrays;
import java.util.Comparator;

public class Vector<T>
{
	public Vector() {
		data = new Object[0];
		size = 0;
	}
	public Vector(int capacity) {
		data = new Object[capacity];
		size = 0;
	}
	public Vector(T[] array) {
		this.size = -1;
		this.data = array;
		// Vector.reserve returns early when the capacity is unchanged, so the given array is kept
		// rather than copied. Subclasses that override reserve may copy it.
		reserve(capacity());
		this.size = array.length;
	}

	/* Mutators */
	public void		reserve(int capacity) {
		if (capacity == capacity())
			return ;
		Object[] tmp = data;
		data = new Object[capacity];
		// Shrinking below size drops the trailing elements.
		for (int i = 0; i < Math.min(tmp.length, capacity); ++i)
			data[i] = tmp[i];
	}
	public void		push_back(T value) {
		// Growth adds AUTO_RESIZE_STEP spare slots: pushing a 6th element into 5 slots reserves
		// 11.
		resize_if_needed(++size);
		set(value, size-1);
	}
	public void		insert(T obj, int index) {
		// Size grows first, then each element from index on moves one slot right by carrying the
		// displaced value in tmp.
		resize_if_needed(++size);
		T tmp = get(index);
		set(obj, index);
		for (int i = index+1; i < this.size; ++i) {
			T tmp1 = get(i);
			set(tmp, i);
			tmp = tmp1;
		}
	}
	@SuppressWarnings("unchecked")
	public void		remove(int index) {
		if (index >= this.size)
			throw new ArrayIndexOutOfBoundsException("Index is greater than the size of the vector.");
		set(null, index);
		// Later elements shift left, and the freed last slot is cleared.
		--this.size;
				for (int i = index; i < this.size; ++i)
			set(get(i+1), i);
		set(null, this.size);
	}
	public void		clear() {
		for (int i = 0; i < this.size; ++i)
			set(null, i);
		this.size = 0;
	}
	/* Accessors */
	public T	get(int index) {return (T)data[index];}
	public T	get_last() {return get(this.size-1);}

	public void	set(T value, int index) {
		data[index] = value;
	}

	public int	size() {return this.size;}
	public int	capacity() {return data.length;}

	/**
	 * Called with no argument, the compiler passes an empty array of the caller's element type,
	 * so a Vector&lt;String&gt; gives a String[].
	 */
	@SuppressWarnings("unchecked")
	public T[]	to_array(T... a) {
		a = Arrays.copyOf(a, this.size);
		for (int i = 0; i < this.size; ++i)
			a[i] = (T) data[i];
		return a;
	}

	/* Utils */
	protected void	resize_if_needed(int objs_needed) {
		if (objs_needed > capacity())
			reserve(objs_needed + AUTO_RESIZE_STEP);
	}
	/**
	 * Selection sort. An element moves forward only when compare returns a positive value against
	 * the current pick, so the larger ones come first.
	 */
	public void sort(Comparator<T> cmp)
	{
		for(int i=0; i<this.size-1;i++)
		{
			int i_best = i;
			for(int j=i+1; j <this.size;j++)
			{
				if(cmp.compare(this.get(j), this.get(i_best)) > 0)
					i_best = j;
			}
			T temp = get(i_best);
			set(get(i), i_best);
			set(temp, i);
		}
	}

	private static final int AUTO_RESIZE_STEP = 5;

	protected Object[]		data;
	protected int	size;

}
