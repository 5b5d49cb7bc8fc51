/*
 * Size-bounded set that keeps insertion order. add evicts the oldest element once the limit is
 * passed, and the default limit of -1 means no bound.
 */
package edu.melvatix.dasu.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Set that drops its eldest element once it holds more than maxEntries; unbounded when made
 * without a size.
 */
public class HashSetCache<E> extends LinkedHashSet<E>
{
	private static final long serialVersionUID = 1L;

	private int maxEntries = -1;

	public HashSetCache()
	{
	}

	public HashSetCache(int maxEntries)
	{
		this.maxEntries = maxEntries;
	}

	@Override
	public boolean add(E e)
	{
		boolean ret = super.add(e);
		if (maxEntries >= 0 && size() > maxEntries) {
			Iterator<E> it = iterator();
			// The iterator's first element is the earliest inserted. Adding an element that is
			// already present does not move it to the end.
			it.next();
			it.remove();
		}
		return ret;
	}
}
