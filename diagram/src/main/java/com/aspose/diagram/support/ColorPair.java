/*
 * Holds two colours and hashes them as a pair.
 */
package com.aspose.diagram.support;

public class ColorPair
{
	private DrawingColor first, second;

	public DrawingColor getFirst()
	{
		return first;
	}

	public DrawingColor getSecond()
	{
		return second;
	}

	@Override public int hashCode()
	{
		// Multiplies the first hash by 397 and XORs it with the second; a null colour counts as 0.
		return ((first == null ? 0 : first.hashCode()) * 397) ^ (second == null ? 0 : second.hashCode());
	}
}
