package com.aspose.diagram.support;

public class CffDataReader
{
	private FontDataStream stream;

	public CffDataReader(FontDataStream stream)
	{
		this.stream = stream;
	}

	public short readUint8() throws Exception
	{
		return (short)stream.readByte();
	}

	public int readInt32() throws Exception
	{
		return stream.readInt32();
	}

	/**
	 * Determines the size of the following data
	 * 
	 * @return the number.
	 */
	public short readOffSize() throws Exception
	{
		return (short) (stream.readByte() & 0xFF);
	}

	/**
	 * Reads a specified number of offsets from the stream.
	 * The number of bytes in each offset is specified by an offSize. The client
	 * must indicate how many bytes each offset takes up before reading in the
	 * offset data.
	 */
	public int[] readOffsets(short offSize, int offCount) throws Exception
	{
		if (offSize < 1 || offSize > 4)
			throw new IllegalArgumentException("Invalid CFF offset size.");
		if (offCount < 0)
			throw new IllegalArgumentException("Invalid CFF offset count.");

		int[] offsets = new int[offCount];

		byte[] offBytes = stream.readBytes(offSize * offCount);

		for (int i = 0; i < offCount; i++)
		{
			// Bit-shift the most significant bytes to the left; as they are
			// more significant, the
			// bytes which are less significant to be on the right.
			// Also, logically OR the existing value down if there are more
			// bytes to read
			// e.g.: segment on the left is more significant than the one on the
			// right
			// [ Hex1 ] | [ Hex2]
			// [0000_1111 ] [0111_0011]
			// After left-shift, logically OR on right so that no significance
			// is
			// lost:
			// [0000_1111 ] [0111_0011]
			// <<------
			// [0000_1111 0111_0011]
			// Then, left-shift again since more bytes to process, then
			// right-OR:
			// [Hex1 + Hex2] | [ Hex 3 ]
			// [0000_1111 0111_0011] [1001_0101]
			// [0000_1111 0111_0011 ] [1001_0101]
			// <<----------------
			// [0000_1111 0111_0011 1001_0101]
			// No more to process, hence:
			// 000011110111001110010101
			for (int l = 0; l < offSize; l++)
			{
				offsets[i] |= offBytes[i * offSize + l] & 0xFF;
				// Shifts after every byte but the last, so a 1-byte offset is never shifted.
				if (offSize - l - 1 > 0) offsets[i] <<= 8;
			}
		}

		return offsets;
	}

	public FontDataStream getStream()
	{
		return stream;
	}

	/**
	 * Each call consumes the next INDEX, so calls must follow the order of the data.
	 */
	public CffIndex readIndex() throws Exception
	{
		return new CffIndex(this);
	}
}
