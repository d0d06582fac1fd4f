/*
 * Chooses for each text between the HTML sanitizer and plain-text escaping, using the presence of
 * any allowed tag as the test.
 */
package com.welvitro.ccollab.gwt.safehtml.containercleaner;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.gwt.safehtml.ExtendedHtmlSanitizer;

/**
 * Cleans the text of a comment. A comment written in the rich text editor is HTML and keeps its
 * formatting through {@link ExtendedHtmlSanitizer}; one that holds no formatting tag (for example
 * one added through the JSON API) is plain text and is cleaned like a {@link TextContainerCleaner}.
 */
public class CommentContainerCleaner implements ContainerCleaner
{
	/**
	 * May be null; that takes the plain-text path and gives empty HTML.
	 */
	private final String text;

	public CommentContainerCleaner(String text)
	{
		this.text = text;
	}

	@Override
	public SafeHtml getCleanedText()
	{
		// The test uses sanitizeHtml's own tag rules, so the HTML path is taken exactly when some
		// tag would survive; "a < b" has none, so it is escaped whole and its newlines become
		// <br>.
		if (ExtendedHtmlSanitizer.isTextContainHtmlTags(text))
			return ExtendedHtmlSanitizer.sanitizeHtml(text);
		return new TextContainerCleaner(text).getCleanedText();
	}
}
