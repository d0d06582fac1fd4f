/*
 * Reads one CFF INDEX entirely in the constructor: an unsigned 16-bit count, an offset size,
 * count+1 offsets checked to start at 1 and never decrease, then the object data, leaving the
 * stream just past the INDEX.
 */
package com.aspose.diagram.support;

public class CffIndex
{
	public CffIndex(CffDataReader reader) throws Exception
	{
		this.reader = reader;
		// The count is a 16-bit Card16.
		count = reader.getStream().readUShort();
		offSize = this.reader.readOffSize();
		offsets = this.reader.readOffsets(offSize, (count + 1));

		if (offsets[0] != 1)
			throw new IllegalArgumentException("Invalid CFF INDEX offset.");
		for (int i = 1; i <= count; i++)
		{
			if (offsets[i] < offsets[i - 1])
				throw new IllegalArgumentException("Invalid CFF INDEX offset.");
		}

		// Offsets are 1-based, so offsets[count]-1 is the data length; offsets [1,4,9] give 8
		// bytes, and an empty INDEX reads none.
		data = this.reader.getStream()
							.readBytes(offsets[count] - 1); // Reading the byte
													// at
													// the
													// last
													// offset
													// is
													// unneeded
	}

	public byte[] getData()
	{
		return data;
	}

	private int[] offsets;
	private byte[] data;
	private int count;
	private CffDataReader reader;
	private short offSize;
}
