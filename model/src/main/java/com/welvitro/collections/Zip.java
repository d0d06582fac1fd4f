/*
 * Builds a lazy Iterable: each iterator() call starts fresh iterators over both inputs and yields
 * Pairs until either runs out, and the pairs cannot be removed.
 */
package com.welvitro.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks two sequences side by side.
 */
public final class Zip
{
	private Zip()
	{
	}

	/**
	 * Pairs the n-th element of {@code as} with the n-th element of {@code bs}. The pairs end with
	 * the shorter sequence.
	 */
	public static <A, B> Iterable<Pair<A, B>> iterable(final Iterable<? extends A> as, final Iterable<? extends B> bs)
	{
		return new Iterable<Pair<A, B>>()
		{
			@Override
			public Iterator<Pair<A, B>> iterator()
			{
				// New iterators on every call let the zipped Iterable be walked more than once, as
				// far as both inputs allow.
				final Iterator<? extends A> aIterator = as.iterator();
				final Iterator<? extends B> bIterator = bs.iterator();
				return new Iterator<Pair<A, B>>()
				{
					@Override
					public boolean hasNext()
					{
						return aIterator.hasNext() && bIterator.hasNext();
					}

					@Override
					public Pair<A, B> next()
					{
						// Checking both sides first keeps next() from advancing one iterator when
						// the other is exhausted, so inputs of length 3 and 2 yield exactly two
						// pairs.
						if (!hasNext())
							throw new NoSuchElementException();
						return Pair.<A, B>of(aIterator.next(), bIterator.next());
					}

					@Override
					public void remove()
					{
						throw new UnsupportedOperationException("Zipped pairs are read only");
					}
				};
			}
		};
	}
}
