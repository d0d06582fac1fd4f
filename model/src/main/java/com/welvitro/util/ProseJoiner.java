/*
 * A joiner holds only its last separator, the conjunction padded with spaces; appendTo puts ", "
 * before each later item except the last, which gets that separator instead.
 */
package com.welvitro.util;

import java.util.Iterator;

/**
 * Joins items the way a sentence lists them: "a", "a and b", "a, b and c".
 */
public final class ProseJoiner
{
	public static final ProseJoiner AND = new ProseJoiner("and");

	private final String lastSeparator;

	private ProseJoiner(String conjunction)
	{
		this.lastSeparator = " " + conjunction + " ";
	}

	/** Appends the items to the builder; no items append nothing. */
	public StringBuilder appendTo(StringBuilder builder, Iterable<?> items)
	{
		Iterator<?> iterator = items.iterator();
		boolean first = true;
		while (iterator.hasNext())
		{
			Object item = iterator.next();
			if (!first)
				builder.append(iterator.hasNext() ? ", " : lastSeparator);
			builder.append(item);
			first = false;
		}
		return builder;
	}
}
