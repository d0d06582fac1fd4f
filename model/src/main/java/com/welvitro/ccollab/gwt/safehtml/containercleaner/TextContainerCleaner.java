/*
 * Escapes a whole text as plain characters, treating null as empty.
 */
package com.welvitro.ccollab.gwt.safehtml.containercleaner;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

/**
 * Cleans a plain text: every markup character is escaped, so the text shows exactly as it was
 * typed, and its line breaks become {@code <br>}. A null text gives empty HTML.
 */
public class TextContainerCleaner implements ContainerCleaner
{
	private final String text;

	public TextContainerCleaner(String text)
	{
		this.text = text;
	}

	@Override
	public SafeHtml getCleanedText()
	{
		// appendEscapedLines escapes each line and joins the lines with <br>, so "a<b\nc" becomes
		// "a&lt;b<br>c".
		return new SafeHtmlBuilder().appendEscapedLines(text == null ? "" : text).toSafeHtml();
	}
}
