/*
 * Turns each kind of locator into a compact text and back. encodeParam writes the type code and
 * then the type's values, passing sheet and label texts through encodeText. decodeParam reads the
 * first character as the type code, splits the rest on the separator, checks the value count for
 * the type and parses each value, with decodeText undoing the escapes. Because encodeText escapes
 * '~' itself, a text value never contains the separator, so splitting is exact.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;

/**
 * Writes a locator as a short text that can stand in a URL, a history token or a quoted JavaScript
 * string, and reads it back. The text is the type's code followed by the locator's values
 * separated by '~': "O", "L12", "P2~100~40~3" (page, x, y, pin number), "CSheet1~2~5" (sheet,
 * column, row), "TSome%20label". Texts (sheet names and labels) keep letters, digits, '-', '_' and
 * '.'; any other character is written as %XX, or as %uXXXX above 0xFF.
 */
public final class LocatorParamCodec
{
	private static final char SEPARATOR = '~';

	private LocatorParamCodec()
	{
	}

	public static String encodeParam(ILocator locator)
	{
		// The first character is always the type code, which decodeParam reads back with
		// LocatorType.getFromCode.
		StringBuilder param = new StringBuilder().append(locator.getType().getCode());
		switch (locator.getType())
		{
		case OVERALL:
		case ANNOTATION:
			break;
		case LINE:
			param.append(((LineLocator) locator).getLineNumber());
			break;
		case COORDINATE:
			CoordinateLocator point = (CoordinateLocator) locator;
			param.append(point.getPage()).append(SEPARATOR).append(point.getX()).append(SEPARATOR)
					.append(point.getY()).append(SEPARATOR).append(point.getPinNumber());
			break;
		case CELL:
			CellLocator cell = (CellLocator) locator;
			encodeText(cell.getSheet(), param);
			param.append(SEPARATOR).append(cell.getColumn()).append(SEPARATOR).append(cell.getRow());
			break;
		case LABEL:
			encodeText(((LabelLocator) locator).getLabel(), param);
			break;
		}
		return param.toString();
	}

	/** Reads a text written by {@link #encodeParam(ILocator)}; a malformed one is an IllegalArgumentException. */
	public static ILocator decodeParam(String param)
	{
		if (param == null || param.length() == 0)
			throw new IllegalArgumentException("Empty locator");
		// Everything after the code is split; a code-only text such as "O" gives one empty value,
		// which is why OVERALL and ANNOTATION check the text length instead of the value count.
		String[] values = split(param.substring(1));
		try
		{
			switch (LocatorType.getFromCode(param.charAt(0)))
			{
			case OVERALL:
				expectNoValues(param);
				return OverallLocator.INSTANCE;
			case ANNOTATION:
				expectNoValues(param);
				return AnnotationLocator.INSTANCE;
			case LINE:
				expectValues(values, 1, param);
				// An empty or non-numeric value, as in "L" or "Lx", makes parseInt throw, and the
				// catch turns that into an IllegalArgumentException.
				return new LineLocator(Integer.parseInt(values[0]));
			case COORDINATE:
				expectValues(values, 4, param);
				return new CoordinateLocator(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
						Integer.parseInt(values[2]), Integer.parseInt(values[3]));
			case CELL:
				expectValues(values, 3, param);
				return new CellLocator(decodeText(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
			// Every type code not handled above is read as a label.
			default:
				expectValues(values, 1, param);
				return new LabelLocator(decodeText(values[0]));
			}
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Malformed locator: " + param);
		}
	}

	private static void expectNoValues(String param)
	{
		if (param.length() != 1)
			throw new IllegalArgumentException("Malformed locator: " + param);
	}

	private static void expectValues(String[] values, int count, String param)
	{
		if (values.length != count)
			throw new IllegalArgumentException("Malformed locator: " + param);
	}

	private static String[] split(String values)
	{
		// There is one value more than there are separators, so "2~100~40~3" gives four values and
		// an empty string gives one empty value.
		int count = 1;
		for (int i = 0; i < values.length(); i++)
			if (values.charAt(i) == SEPARATOR)
				count++;
		String[] result = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++)
		{
			int end = values.indexOf(SEPARATOR, start);
			if (end < 0)
				end = values.length();
			result[i] = values.substring(start, end);
			start = end + 1;
		}
		return result;
	}

	private static void encodeText(String text, StringBuilder out)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Only these characters pass through as written; '~' and '%' are escaped, so neither
			// can be mistaken for a separator or an escape when read back.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.')
				out.append(c);
			else if (c <= 0xFF)
				appendHex(out.append('%'), c, 2);
			else
				appendHex(out.append("%u"), c, 4);
		}
	}

	/**
	 * Writes the value as the given number of lowercase hex digits, highest first: for a space,
	 * 0x20 with two digits, shift 4 gives 2 and shift 0 gives 0, so the escape is "%20".
	 */
	private static void appendHex(StringBuilder out, int value, int digits)
	{
		for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4)
			out.append(Character.forDigit((value >> shift) & 0xF, 16));
	}

	private static String decodeText(String text)
	{
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length())
		{
			char c = text.charAt(i);
			if (c != '%')
			{
				out.append(c);
				i++;
				continue;
			}
			// A 'u' after '%' means four hex digits; it cannot begin a two-digit escape, because
			// encodeText only writes 0-9 and a-f there.
			boolean wide = i + 1 < text.length() && text.charAt(i + 1) == 'u';
			int start = i + (wide ? 2 : 1);
			int end = start + (wide ? 4 : 2);
			// A cut-off escape, such as a text ending in "%2", is rejected here; bad hex digits
			// instead make parseInt throw a NumberFormatException, which decodeParam turns into an
			// IllegalArgumentException.
			if (end > text.length())
				throw new IllegalArgumentException("Malformed locator text: " + text);
			out.append((char) Integer.parseInt(text.substring(start, end), 16));
			i = end;
		}
		return out.toString();
	}
}
