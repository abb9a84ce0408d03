/*
 * LIFO stack over Vector. pop_back only lowers size, so the popped reference stays in data.
 */
package com.qualevel.containers;

public class Stack<T> extends Vector<T>
{
	public Stack() {
		super();
	}
	public Stack(int capacity) {
		super(capacity);
	}
	public Stack(T[] array) {
		super(array);
	}

	public T	pop_back() {return super.get(--size);}
	public T	peek_back() {return super.get(size-1);}
}
