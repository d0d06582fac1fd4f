/*
 * Derives a one-line preview of a comment: removeFormat strips the tags, then the lines of the
 * result are scanned for the first with visible text.
 */
package com.welvitro.ccollab.datamodel.utils;

import com.welvitro.ccollab.gwt.safehtml.ExtendedSafeHtmlUtils;

/**
 * Helpers for the text of comments, which is HTML from the rich text editor.
 */
public final class CommentUtils
{
	private CommentUtils()
	{
	}

	/**
	 * The first line of a comment that holds more than white space, trimmed and without tags. The
	 * text stays escaped HTML. A comment with no such line gives the empty string.
	 */
	public static String getFirstLineUserComment(String commentHtml)
	{
		String text = ExtendedSafeHtmlUtils.removeFormat(commentHtml);
		if (text == null)
			return "";
		int start = 0;
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			// The text is still escaped, so a line holding only a non-breaking space reads as
			// "&nbsp;" and is skipped like a blank one.
			if (line.length() > 0 && !line.equals("&nbsp;"))
				return line;
			start = end + 1;
		}
		return "";
	}
}
