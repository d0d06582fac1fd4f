/*
 * Holds two values with no setters and compares by value: equals and hashCode treat nulls as equal
 * to each other and combine both members, and toString prints "(a, b)".
 */
package com.welvitro.collections;

import java.io.Serializable;

/**
 * Two values held together. Pairs are equal when both of their values are equal, so a pair can
 * serve as a map key. Serializable so that it can cross GWT-RPC.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private A a;
	private B b;

	/** For GWT-RPC. */
	protected Pair()
	{
	}

	public Pair(A a, B b)
	{
		this.a = a;
		this.b = b;
	}

	public static <A, B> Pair<A, B> of(A a, B b)
	{
		return new Pair<A, B>(a, b);
	}

	public A getA()
	{
		return a;
	}

	public B getB()
	{
		return b;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// instanceof ignores type arguments, so a Pair<String, Integer> of ("x", 1) equals a
		// Pair<Object, Object> of ("x", 1).
		if (!(obj instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return (a == null ? other.a == null : a.equals(other.a))
				&& (b == null ? other.b == null : b.equals(other.b));
	}

	@Override
	public int hashCode()
	{
		// Null counts as 0; for Pair.of(1, 2) the hash is 31 * 1 + 2 = 33, while Pair.of(2, 1)
		// gives 63, so order matters.
		return 31 * (a == null ? 0 : a.hashCode()) + (b == null ? 0 : b.hashCode());
	}

	@Override
	public String toString()
	{
		// A null member prints as "null", e.g. "(x, null)".
		return "(" + a + ", " + b + ")";
	}
}
