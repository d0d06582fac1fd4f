/*
 * Decodes bytes into DecodedText with a fresh CharDecoder per call; wrap covers the whole array,
 * wrapRange a start index and count.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.DecodedText;

public class ByteArrayWrapper
{
	// Decodes the whole byte array.
	public static DecodedText wrap(byte[] data)
	{
		return wrapRange(data, 0, data.length);

	}

	public static DecodedText wrapRange(byte[] data, int index, int count)
	{
		CharDecoder encoder = new CharDecoder();
		return new DecodedText(encoder.decode(data, index, count));

	}

}
