package com.aspose.diagram.support;


import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses a CFF DICT into a map from operator key to the operand list that came before that
 * operator. A repeated operator replaces the earlier list. Operands after the last operator are
 * not returned.
 */
public class DictParser
{
	/**
	 * The current place in the data array
	 */
	private int position;

	/**
	 * The data to be parsed
	 */
	private byte[] data;

	/**
	 * Stores the operators and their corresponding operands
	 */
	private HashMap operators;

	/**
	 * Stores the operands as they are parsed until the next operator whereby
	 * they are associated with that operator
	 */
	private ArrayList operands = new ArrayList();

	public DictParser(byte[] data)
	{
		this.data = data;
		operators = new HashMap();
	}

	/**
	 * Reads until the data ends; the same map is returned on every call.
	 */
	public HashMap parse()
	{
		while (position < data.length)
			readEntry();
		return operators;
	}

	private void readEntry()
	{
		byte[] b = new byte[5];

		b[0] = readByte();
		if ((b[0] & 0xFF) >= 0 && (b[0] & 0xFF) <= 21)
		{
			// If b0 indicates an operator, associate the operands list with it
			// in the dict and reset the operands list
			if (b[0] == 12)
			{
				// Escaped operator: 12 followed by x is keyed as 1200 + x, so 12 30 becomes 1230.
				operators.put(1200 + (readByte() & 0xFF), operands);
			}
			else
				operators.put((b[0] & 0xFF), operands);

			// A new list rather than clear(), because the map now holds the old one.
			operands = new ArrayList();
			return;
		}
		else if (b[0] == 30)
		{
			// b0 = 30
			ListUtil.add(operands, readReal());
			return;
		}

		// Store the blob's integer values as an Integer object, then add this
		// object to the operands list.
		if ((b[0] & 0xFF) >= 32 && (b[0] & 0xFF) <= 246)
		{
			// Range -107 to 107.
			ListUtil.add(operands, (b[0] & 0xFF) - 139);
			return;
		}
		b[1] = readByte();
		if ((b[0] & 0xFF) >= 247 && (b[0] & 0xFF) <= 250)
		{
			// Range 108 to 1131; bytes 247 0 give 108.
			ListUtil.add(operands, ((b[0] & 0xFF) - 247) * 256 + (b[1] & 0xFF) + 108);
			return;
		}
		else if ((b[0] & 0xFF) >= 251 && (b[0] & 0xFF) <= 254)
		{
			// Range -108 to -1131; bytes 251 0 give -108.
			ListUtil.add(operands, -1 * ((b[0] & 0xFF) - 251) * 256 - (b[1] & 0xFF) - 108);
			return;
		}

		b[2] = readByte();
		if (b[0] == 28)
		{
			// Stored as a signed Short, not an Integer, so operand lists mix Short, Integer and
			// Double.
			ListUtil.add(operands, (short) ((b[1] & 0xFF) << 8 | (b[2] & 0xFF)));
			return;
		}

		b[3] = readByte();
		b[4] = readByte();
		if (b[0] == 29)
		{
			// Big-endian 32-bit value.
			ListUtil.add(operands, ((b[1] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 8 | (b[4] & 0xFF)));
			return;
		}

		// Bytes 22 to 27, 31 and 255 end here, after four more bytes have been consumed.
		throw new IllegalArgumentException("DICT operand does not fall in either of acceptable values.");
	}

	/**
	 * Extracts a real number by parsing a blob of nibbles.
	 * 
	 * @return Real number stored in DICT
	 */
	private double readReal()
	{
		boolean end = false;

		StringBuilder realStringBuilder = new StringBuilder();

		while (!end)
		{
			int b = readByte() & 0xFF;
			int[] nextBits = new int[2];
			nextBits[0] = (b & 0xF0) >> 4;
			nextBits[1] = b & 0xF;

			for (int i = 0; i < 2; i++)
			{
				if (nextBits[i] >= 0 && nextBits[i] <= 9)
				{
					realStringBuilder.append(NumberFormatter.format(nextBits[i]));
					continue;
				}

				switch (nextBits[i])
				{
					case 0xF:
						// Null indicator for end of loop
						end = true;
						break;
					case 0xA:
						realStringBuilder.append(".");
						break;
					case 0xB:
						realStringBuilder.append("E");
						break;
					case 0xC:
						realStringBuilder.append("E-");
						break;
					case 0xD:
						throw new IllegalArgumentException("Reserved nibble value.");
					case 0xE:
						realStringBuilder.append("-");
						break;
				}
			}
		}

		return NumberFormatter.parseDouble(StringHelper.asString(realStringBuilder));
	}

	/**
	 * Out-of-range reads throw IllegalArgumentException, not an array index error.
	 */
	private byte readByte()
	{
		if (position < 0 || position >= data.length)
			throw new IllegalArgumentException("Unexpected end of DICT data.");
		return data[position++];
	}
}
