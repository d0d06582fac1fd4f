/*
 * Groups three shorts, optionally read from an array packed three per entry.
 */
package com.aspose.diagram.support;

final class ShortTriple
{

	public ShortTriple()
	{
	}

	public ShortTriple(short first, short second, short third)
	{
		this.secondValue = second;
		this.firstValue = first;
		this.thirdValue = third;
	}

	public ShortTriple(int first, int second, int third)
	{
		// Narrows by casting, so 70000 keeps its low 16 bits and becomes 4464.
		this((short) first, (short) second, (short) third);
	}

	public short firstValue;
	public short secondValue;
	public short thirdValue;

	public static ShortTriple fromArray(short[] array, int offset)
	{
		// offset counts triples, not elements; offset 2 reads array[6] to array[8].
		int i = offset * 3;
		return new ShortTriple(array[i], array[i + 1], array[i + 2]);
	}
}
