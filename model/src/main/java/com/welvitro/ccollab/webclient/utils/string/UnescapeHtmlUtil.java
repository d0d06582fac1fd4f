/*
 * Decodes character references in one left-to-right pass. unescape takes each '&' with the text up
 * to the next ';' as a candidate name and asks decode for its character; when decode gives null,
 * only the '&' is copied and the scan moves on by one character.
 */
package com.welvitro.ccollab.webclient.utils.string;

/**
 * Turns the character references of escaped HTML text back into the characters they stand for:
 * {@code &amp;}, {@code &lt;}, {@code &gt;}, {@code &quot;}, {@code &apos;}, numeric references such
 * as {@code &#39;} or {@code &#x27;}, and {@code &nbsp;}, which becomes a plain space. Unknown
 * references and lone ampersands stay as they are.
 */
public final class UnescapeHtmlUtil
{
	private UnescapeHtmlUtil()
	{
	}

	public static String unescape(String text)
	{
		// A text with no '&' comes back as the same object, with nothing copied.
		if (text == null || text.indexOf('&') < 0)
			return text;
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length())
		{
			char c = text.charAt(i);
			// The ';' may lie far ahead; "a & b &amp;" first tries " b &amp", which fails, then
			// "amp" at the second '&', giving "a & b &".
			int end = c == '&' ? text.indexOf(';', i) : -1;
			// end > i + 1 rules out "&;", so decode never gets an empty name and its charAt(0)
			// stays in range.
			String decoded = end > i + 1 ? decode(text.substring(i + 1, end)) : null;
			if (decoded == null)
			{
				out.append(c);
				i++;
			}
			else
			{
				out.append(decoded);
				// A single pass: "&amp;lt;" gives "&lt;", not "<".
				i = end + 1;
			}
		}
		return out.toString();
	}

	/** The character for a reference name such as "amp", "#39" or "#x27", or null if unknown. */
	private static String decode(String name)
	{
		if (name.equals("amp"))
			return "&";
		if (name.equals("lt"))
			return "<";
		if (name.equals("gt"))
			return ">";
		if (name.equals("quot"))
			return "\"";
		if (name.equals("apos"))
			return "'";
		if (name.equals("nbsp"))
			return " ";
		if (name.charAt(0) != '#' || name.length() < 2)
			return null;
		boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
		String digits = name.substring(hex ? 2 : 1);
		// At most six digits, so the arithmetic below stays well within int range.
		if (digits.length() == 0 || digits.length() > 6)
			return null;
		int code = 0;
		for (int i = 0; i < digits.length(); i++)
		{
			int digit = Character.digit(digits.charAt(i), hex ? 16 : 10);
			if (digit < 0)
				return null;
			code = code * (hex ? 16 : 10) + digit;
		}
		// "&#160;" and "&#xA0;" become a plain space, like "&nbsp;".
		if (code == 0xA0)
			return " ";
		// Zero and values above 0xFFFF give null, so such a reference stays as text: "&#x1F600;"
		// is left alone.
		return code > 0 && code <= 0xFFFF ? String.valueOf((char) code) : null;
	}
}
