package com.qualevel.containers;

import java.util.Comparator;

public class PriorityQueue<T> extends Queue<T>
{
	public PriorityQueue(Comparator<T> cmp) {
		this.cmp = cmp;
	}

	/* Overloaded access methods */
	@Override public T pop_front() {
		// Linear scan. Only a positive compare result replaces the best, so ties keep the earlier
		// element.
		int i_best = 0;
		for (int i = 1; i < size(); ++i)
			if (cmp.compare(get(i_best), get(i)) > 0)
				i_best = i;
		T tmp = get(i_best);
		set(get(0), i_best);
		set(tmp, 0);
		return super.pop_front();
	}

	private Comparator<T> cmp;
}
