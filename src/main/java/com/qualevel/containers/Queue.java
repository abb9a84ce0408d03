/*
 * FIFO queue over Vector. pop_front nulls the front slot and advances offset instead of shifting
 * the elements, and get and set add offset, so index 0 is the front. Space before offset is
 * reclaimed only when reserve copies the live elements to the start.
 */
package com.qualevel.containers;

import java.util.Arrays;

public class Queue<T> extends Vector<T>
{
	public Queue() {
		super();
	}
	public Queue(int capacity) {
		super(capacity);
	}
	public Queue(T[] array) {
		super(array);
	}

	@Override public void	push_back(T obj) {
		// Slots in use run to offset+size. When that passes capacity, reserve(size) compacts to
		// exactly size slots. Example: with offset 2, new size 3 and capacity 4, 5 > 4, so 2
		// elements move to the start.
		if (++size + offset > capacity())
			reserve(size);
		set(obj, size-1);
	}

	public T	pop_front() {
		T obj = peek_front();
		set(null, 0);
		offset++;
		size--;
		return obj;
	}
	public T	peek_front() {return get(0);}

	/* Overloaded access methods */
	public void	reserve(int capacity) {
		Object[] tmp = data;
		data = new Object[capacity];
		// Copies from offset onward, capped by the new length, so the front lands at index 0
		// before offset is reset.
		int objs_to_copy = Math.min(tmp.length-offset, data.length);
		for (int i = 0; i < objs_to_copy; ++i)
			data[i] = tmp[i+offset];
		offset = 0;
	}
	@Override public T get(int index) {
		return super.get(index + offset);
	}
	@Override public void set(T value, int index) {
		super.set(value, index + offset);
	}
	@SuppressWarnings("unchecked")
	@Override public T[] to_array(T... a) {

		// Copies through get, so elements come out starting from the front rather than from
		// data[0].
		a = Arrays.copyOf(a, this.size);
		for (int i = 0; i < size; ++i)
			a[i] = get(i);

		return a;
	}

	/* Utils */
	@Override protected void	resize_if_needed(int objs_needed) {
		// The contents start at offset, so the end of the array is reached offset slots sooner.
		super.resize_if_needed(objs_needed + offset);
	}

	private int	offset = 0;
}
