/*
 * Size-bounded map. LinkedHashMap calls removeEldestEntry after each insertion, and returning true
 * evicts the earliest inserted entry.
 */
package edu.melvatix.dasu.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that drops its eldest entry once it holds more than maxEntries.
 */
public class HashMapCache<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private int maxEntries;

	public HashMapCache(int maxEntries)
	{
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		// With maxEntries 3, the fourth put makes the size 4 and drops the oldest entry.
		return size() > maxEntries;
	}
}
