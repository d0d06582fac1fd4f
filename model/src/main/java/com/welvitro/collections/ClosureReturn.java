/*
 * Holds one mutable value, so code in an anonymous class can write a result through set that the
 * enclosing method reads with get, or the reverse; the box's reference stays final while its
 * content changes.
 */
package com.welvitro.collections;

/**
 * A box for a value that an anonymous class sets and its enclosing method reads (or the other way
 * round), since a captured local variable must be final.
 *
 * @param <T> type of the value
 */
public class ClosureReturn<T>
{
	private T value;

	public ClosureReturn(T value)
	{
		this.value = value;
	}

	/** A box that holds null. */
	public static <T> ClosureReturn<T> create()
	{
		// Same as new ClosureReturn<T>(null); T is taken from the assignment target.
		return new ClosureReturn<T>(null);
	}

	public static <T> ClosureReturn<T> create(T value)
	{
		return new ClosureReturn<T>(value);
	}

	public T get()
	{
		return value;
	}

	public void set(T value)
	{
		this.value = value;
	}
}
