/*
 * The constructor writes the simple class name and '[', each append adds name=value after a shared
 * Separator, and toString adds ']' without storing it, so appending may go on after toString.
 */
package com.welvitro.util;

/**
 * Builds the {@code toString()} of an object from named values, for example
 * {@code ReviewFilePlace[reviewId=12, versionId=3]}.
 */
public class ToStringBuilder
{
	private final StringBuilder builder = new StringBuilder();
	private final Separator separator = new Separator(", ");

	public ToStringBuilder(Object object)
	{
		String className = object.getClass().getName();
		// For a nested class the part after the last '.' still holds the outer class name and '$'.
		builder.append(className.substring(className.lastIndexOf('.') + 1)).append('[');
	}

	public ToStringBuilder append(String name, Object value)
	{
		builder.append(separator).append(name).append('=').append(value);
		return this;
	}

	@Override
	public String toString()
	{
		return builder.toString() + "]";
	}
}
