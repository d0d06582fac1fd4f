/*
 * The common contract of the text cleaners, each turning one kind of text into SafeHtml.
 */
package com.welvitro.ccollab.gwt.safehtml.containercleaner;

import com.google.gwt.safehtml.shared.SafeHtml;

/**
 * Makes a user text safe to put into a widget as HTML. Each kind of text has its own cleaner.
 */
public interface ContainerCleaner
{
	/**
	 * Implementations build the result from the text they were given.
	 */
	SafeHtml getCleanedText();
}
