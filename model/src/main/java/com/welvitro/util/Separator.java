/*
 * Its only state is the first flag, which toString clears on its first call, so each concatenation
 * or append of the object reads and may change that flag.
 */
package com.welvitro.util;

/**
 * Puts a separator between the items of a list being built: the first {@link #toString()} gives
 * the empty string, every later one gives the separator. For example, appending
 * {@code sep + item} for "a", "b" and "c" with {@code new Separator(", ")} gives "a, b, c".
 * A separator belongs to one list; use a new one for the next list.
 */
public class Separator
{
	private final String separator;
	private boolean first = true;

	public Separator(String separator)
	{
		this.separator = separator;
	}

	@Override
	public String toString()
	{
		// Every toString call counts, even one from a log or a debugger, so an extra call uses up
		// the empty string.
		if (first)
		{
			first = false;
			return "";
		}
		return separator;
	}
}
