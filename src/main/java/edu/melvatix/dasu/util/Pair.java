/*
 * Holds a key and a value set once in the constructor. Ordering comes from the key's own
 * compareTo, while equality and hashing use both fields.
 */
package edu.melvatix.dasu.util;

import java.io.Serializable;

/**
 * Key/value pair. Pairs order by key alone, so a priority queue of pairs is ordered by its keys
 * whatever the values are; equality looks at both, and a null value is allowed.
 */
public class Pair<K, V> implements Comparable<Pair<K, V>>, Serializable
{
	private static final long serialVersionUID = 1L;

	private K key;
	private V value;

	public Pair(K key, V value)
	{
		this.key = key;
		this.value = value;
	}

	public K getKey()
	{
		return key;
	}

	public V getValue()
	{
		return value;
	}

	@SuppressWarnings("unchecked")
	public int compareTo(Pair<K, V> other)
	{
		// The key must implement Comparable, or the cast fails with ClassCastException; a null key
		// throws NullPointerException. Since the value is ignored here, two unequal pairs can
		// compare as 0, and a TreeSet of pairs keeps only one per key.
		return ((Comparable<K>) key).compareTo(other.key);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) o;
		return java.util.Objects.equals(key, other.key) && java.util.Objects.equals(value, other.value);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(key, value);
	}

	@Override
	public String toString()
	{
		return "(" + key + ", " + value + ")";
	}
}
