/*
 * Strips rich-text markup for previews, emptiness checks and plain-text use. removeFormat drops
 * every tag-shaped run and turns line-ending tags into newlines; removeFormatWithSpecSymbols then
 * decodes references through UnescapeHtmlUtil; isNullOrEmpty builds on the latter. The tag and
 * reference rules come from ExtendedHtmlSanitizer.
 */
package com.welvitro.ccollab.gwt.safehtml;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.webclient.utils.string.UnescapeHtmlUtil;

/**
 * Turns rich text (HTML) into plain text and checks it. Works on both the client and the server.
 */
public final class ExtendedSafeHtmlUtils
{
	private ExtendedSafeHtmlUtils()
	{
	}

	/** True when the HTML is null or shows nothing but white space. */
	public static boolean isNullOrEmpty(SafeHtml html)
	{
		// Decoding before the trim makes a text of only "&nbsp;" or "<br>" count as empty: the
		// first becomes a space that trim removes, the second a trailing newline that removeFormat
		// drops.
		return html == null || removeFormatWithSpecSymbols(html.asString()).trim().length() == 0;
	}

	/**
	 * Removes the tags from the HTML. A line break and the end of a paragraph, block, list item or
	 * heading become a new line, except at the end of the text. Character references stay, so the
	 * result is still escaped text; see {@link #removeFormatWithSpecSymbols(String)} for plain text.
	 */
	public static String removeFormat(String html)
	{
		if (html == null)
			return null;
		StringBuilder out = new StringBuilder(html.length());
		int pos = 0;
		while (pos < html.length())
		{
			int tagStart = html.indexOf('<', pos);
			// With no '<' left, or no '>' after it, the rest is plain text.
			int tagEnd = tagStart < 0 ? -1 : html.indexOf('>', tagStart);
			if (tagEnd < 0)
			{
				out.append(html.substring(pos));
				break;
			}
			out.append(html.substring(pos, tagStart));
			String tag = html.substring(tagStart, tagEnd + 1);
			// A '<' not followed by a letter, by '/' and a letter, or by '!' is kept raw, not
			// escaped, and the scan resumes just after it: "1 < 2 and <b>x</b>" gives "1 < 2 and
			// x".
			if (!isTag(tag))
			{
				out.append('<');
				pos = tagStart + 1;
				continue;
			}
			// Only line-ending tags leave a mark; every other tag, allowed or not, vanishes with
			// its attributes.
			if (isLineBreak(tag))
				out.append('\n');
			pos = tagEnd + 1;
		}
		// Trailing newlines go, so "<p>a</p>" gives "a", not "a\n"; leading and inner ones stay.
		int end = out.length();
		while (end > 0 && out.charAt(end - 1) == '\n')
			end--;
		return out.substring(0, end);
	}

	/**
	 * Removes the tags like {@link #removeFormat(String)} and also turns the character references
	 * (the special symbols) into the characters they stand for; a non-breaking space becomes a plain
	 * space. The result is plain text, no longer escaped.
	 */
	public static String removeFormatWithSpecSymbols(String html)
	{
		// A null from removeFormat passes through unescape unchanged, so null in gives null out.
		return UnescapeHtmlUtil.unescape(removeFormat(html));
	}

	/** Removes the characters '<' and '>' so that no part of the text can read as a tag. */
	public static String removeTagBrackets(String text)
	{
		if (text == null)
			return null;
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// The brackets are dropped, not escaped, so "a<b>c" becomes "abc".
			if (c != '<' && c != '>')
				out.append(c);
		}
		return out.toString();
	}

	/** Escapes each ampersand that starts no character reference, so "AT&T" becomes "AT&amp;T". */
	public static String replaceAmpersand(String text)
	{
		if (text == null)
			return null;
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Uses the sanitizer's shape test, so "&amp;" and "&#39;" are left alone and a second
			// call changes nothing.
			if (c == '&' && ExtendedHtmlSanitizer.characterReferenceLength(text, i) == 0)
				out.append("&amp;");
			else
				out.append(c);
		}
		return out.toString();
	}

	/** A tag starts with a letter, '/' followed by a letter, or '!' (comments, doctype). */
	private static boolean isTag(String tag)
	{
		// Reads the character after '<' or '</'; the length guards send "<>", "</>" and other
		// short runs to ' ', which starts no tag.
		char c = tag.length() > 2 ? tag.charAt(1) : ' ';
		if (c == '/')
			c = tag.length() > 3 ? tag.charAt(2) : ' ';
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '!';
	}

	private static boolean isLineBreak(String tag)
	{
		// Only allowed names count, so a tag outside ALLOWED_TAGS, such as </tr>, just vanishes
		// without a newline.
		String name = ExtendedHtmlSanitizer.allowedTagName(tag);
		if (name == null)
			return false;
		if (name.equals("br"))
			return true;
		// Apart from br, only closing tags end a line: "<p>a</p><p>b</p>" gives "a\nb".
		if (tag.charAt(1) != '/')
			return false;
		// The two-letter h test takes h1 to h6 from ALLOWED_TAGS while leaving out hr.
		return name.equals("p") || name.equals("div") || name.equals("li") || name.equals("blockquote")
				|| name.equals("pre") || (name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) != 'r');
	}
}
