/*
 * Rebuilds rich-text HTML piece by piece. sanitizeHtml walks from each '<' to the next '>', asks
 * allowedTagName about the candidate, and either emits a bare rebuilt tag or escapes the candidate
 * through escapeText; isTextContainHtmlTags applies the same candidate rule to tell formatted text
 * from plain. allowedTagName, escapeText and characterReferenceLength are package-visible, and
 * ExtendedSafeHtmlUtils calls allowedTagName and characterReferenceLength, so both classes read
 * tags and references the same way.
 */
package com.welvitro.ccollab.gwt.safehtml;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Sanitizes the HTML of rich text (comments, defects, formatted custom fields). The formatting tags
 * that the rich text editor produces are kept without their attributes; any other tag, and any
 * other markup character, is escaped so that it shows as text. Character references such as
 * {@code &amp;} or {@code &#39;} are kept; an ampersand that starts none is escaped.
 * Works on both the client and the server.
 */
public final class ExtendedHtmlSanitizer
{
	/**
	 * Names are lower case; allowedTagName lower-cases before the lookup, so <B> and <b> both
	 * pass. A change here also changes what isTextContainHtmlTags counts as formatted text and
	 * which tags ExtendedSafeHtmlUtils.isLineBreak can recognise.
	 */
	private static final Set<String> ALLOWED_TAGS = new HashSet<String>(Arrays.asList(
			"b", "strong", "i", "em", "u", "s", "strike", "sub", "sup", "p", "div", "span", "br", "hr",
			"ul", "ol", "li", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "code"));

	private ExtendedHtmlSanitizer()
	{
	}

	public static SafeHtml sanitizeHtml(String html)
	{
		if (html == null)
			return SafeHtmlUtils.EMPTY_SAFE_HTML;

		StringBuilder out = new StringBuilder(html.length());
		int pos = 0;
		while (pos < html.length())
		{
			// Text up to the next '<', or to the end when none is left, is escaped as is; with no
			// '<' left the loop stops after that slice.
			int tagStart = html.indexOf('<', pos);
			if (tagStart < 0)
				tagStart = html.length();
			escapeText(html.substring(pos, tagStart), out);
			if (tagStart == html.length())
				break;

			// A '<' with no '>' after it can't open a tag, so the rest of the input is escaped
			// text: "a < b" becomes "a &lt; b".
			int tagEnd = html.indexOf('>', tagStart);
			if (tagEnd < 0)
			{
				escapeText(html.substring(tagStart), out);
				break;
			}
			// A '<' before the '>' was text; the next candidate starts there.
			int nextStart = html.indexOf('<', tagStart + 1);
			// For "a<b<i>" the first candidate runs from index 1 to the '>' at 5 but holds a '<'
			// at 3, so "<b" is escaped as "&lt;b" and "<i>" is handled next, giving "a&lt;b<i>".
			if (nextStart >= 0 && nextStart < tagEnd)
			{
				escapeText(html.substring(tagStart, nextStart), out);
				pos = nextStart;
				continue;
			}
			// The candidate spans '<' through '>' inclusive and holds no other '<'.
			String tag = html.substring(tagStart, tagEnd + 1);
			String name = allowedTagName(tag);
			// A tag outside the allowed set is escaped whole, so <script> shows as &lt;script&gt;.
			if (name == null)
				escapeText(tag, out);
			else
				out.append(isClosingTag(tag) ? "</" : "<").append(name).append('>');
			pos = tagEnd + 1;
		}
		// fromTrustedString does no escaping of its own; the string holds only escapeText output
		// and rebuilt allowed tags.
		return SafeHtmlUtils.fromTrustedString(out.toString());
	}

	/**
	 * True when the text holds at least one of the tags that {@link #sanitizeHtml(String)} keeps,
	 * that is when it is formatted text rather than plain text.
	 */
	public static boolean isTextContainHtmlTags(String text)
	{
		if (text == null)
			return false;
		int tagStart = text.indexOf('<');
		while (tagStart >= 0)
		{
			int tagEnd = text.indexOf('>', tagStart);
			// No '>' after this '<' means none after any later '<' either, so no tag can follow.
			if (tagEnd < 0)
				return false;
			// A '<' inside the candidate starts the next candidate.
			int nextStart = text.indexOf('<', tagStart + 1);
			// For "x < y <b>" the first candidate "< y <b>" holds a second '<' and is skipped; the
			// next, "<b>", has an allowed name, so the result is true.
			if ((nextStart < 0 || nextStart > tagEnd) && allowedTagName(text.substring(tagStart, tagEnd + 1)) != null)
				return true;
			tagStart = nextStart;
		}
		return false;
	}

	/**
	 * The lower-case name of a tag such as {@code <B>}, {@code </li>}, {@code <br/>} or
	 * {@code <span style="...">} when the name is an allowed one, else null.
	 */
	static String allowedTagName(String tag)
	{
		// Skips the '<' or '</' before reading the name.
		int start = isClosingTag(tag) ? 2 : 1;
		int end = start;
		while (end < tag.length() && isLetterOrDigit(tag.charAt(end)))
			end++;
		// An empty name, as in "<>", "< b>" or "</>", makes the candidate no tag.
		if (end == start)
			return null;
		// Callers always pass a tag that ends in '>', which stops the scan, so end stays in range;
		// a string ending in a letter or digit would make charAt throw.
		char next = tag.charAt(end);
		// The name must end at '>', '/' or white space, so "<b-x>" is rejected rather than read as
		// b.
		if (next != '>' && next != '/' && next != ' ' && next != '\t' && next != '\n' && next != '\r')
			return null;
		String name = tag.substring(start, end).toLowerCase();
		return ALLOWED_TAGS.contains(name) ? name : null;
	}

	private static boolean isClosingTag(String tag)
	{
		// Only the second character counts, so "</ b>" is taken as closing and then rejected for
		// its empty name.
		return tag.length() > 1 && tag.charAt(1) == '/';
	}

	private static boolean isLetterOrDigit(char c)
	{
		// ASCII only; any other letter ends a name or a reference.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	/** Appends text escaped for HTML, keeping the character references that it already holds. */
	static void escapeText(String text, StringBuilder out)
	{
		// characterReferenceLength looks only inside the slice passed in, which works for
		// sanitizeHtml because slices are cut at '<', a character no reference contains.
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			case '&':
				// Only the ampersand is decided here; the rest of a kept reference passes through
				// the default case one character at a time, so "&amp;" stays "&amp;" while "AT&T"
				// gives "AT&amp;T".
				out.append(characterReferenceLength(text, i) > 0 ? "&" : "&amp;");
				break;
			default:
				out.append(c);
			}
		}
	}

	/**
	 * The length of the character reference (such as {@code &amp;}, {@code &#39;} or
	 * {@code &#x27;}) that starts at the ampersand at index {@code start}, or 0 when none does.
	 */
	static int characterReferenceLength(String text, int start)
	{
		// The shape accepted is '&', an optional '#' with an optional 'x', a run of letters or
		// digits, then ';'. Only the shape is checked, not whether the name is known, so "&foo;"
		// counts and is kept.
		int i = start + 1;
		boolean numeric = i < text.length() && text.charAt(i) == '#';
		if (numeric)
		{
			i++;
			if (i < text.length() && (text.charAt(i) == 'x' || text.charAt(i) == 'X'))
				i++;
		}
		int nameStart = i;
		while (i < text.length() && isLetterOrDigit(text.charAt(i)))
			i++;
		// No name ("&;", "&#x;") or no ';' right after the name gives 0.
		if (i == nameStart || i >= text.length() || text.charAt(i) != ';')
			return 0;
		// Counts from the '&' through the ';': "&#39;" at index 0 gives 4 + 1 - 0 = 5.
		return i + 1 - start;
	}
}
