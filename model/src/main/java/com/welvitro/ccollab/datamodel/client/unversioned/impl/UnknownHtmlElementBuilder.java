/*
 * Builds sibling divs with GWT's HTML builder and returns only their markup. create starts a
 * builder for a wrapper element with a made-up tag, and startDiv and endDiv nest divs inside it.
 * asSafeHtml then removes the wrapper's own tags from the builder's output. All state lives in the
 * one wrapper builder, so every call for a run of elements goes through the same instance.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.dom.builder.shared.DivBuilder;
import com.google.gwt.dom.builder.shared.HtmlBuilderFactory;
import com.google.gwt.dom.builder.shared.HtmlElementBuilder;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Builds a run of sibling elements as HTML, for setting the content of an element in one go. GWT's
 * builders build one element with its content; this one builds the content of a wrapper element
 * that it leaves out of the result.
 */
public final class UnknownHtmlElementBuilder
{
	private static final String WRAPPER_TAG = "unknown";
	/**
	 * The exact texts that asSafeHtml strips from each end of the output.
	 */
	private static final String WRAPPER_START = "<" + WRAPPER_TAG + ">";
	private static final String WRAPPER_END = "</" + WRAPPER_TAG + ">";

	private final HtmlElementBuilder wrapper;

	private UnknownHtmlElementBuilder(HtmlElementBuilder wrapper)
	{
		this.wrapper = wrapper;
	}

	public static UnknownHtmlElementBuilder create(HtmlBuilderFactory factory)
	{
		return new UnknownHtmlElementBuilder(factory.trustedCreate(WRAPPER_TAG));
	}

	public DivBuilder startDiv()
	{
		return wrapper.startDiv();
	}

	public void endDiv()
	{
		wrapper.endDiv();
	}

	/** The HTML of the elements built so far; open elements are closed first. */
	public SafeHtml asSafeHtml()
	{
		String html = wrapper.asSafeHtml().asString();
		// Each end is stripped only when the tag is found there; an output without it keeps that
		// end as it is.
		if (html.startsWith(WRAPPER_START))
			html = html.substring(WRAPPER_START.length());
		if (html.endsWith(WRAPPER_END))
			html = html.substring(0, html.length() - WRAPPER_END.length());
		// fromTrustedString wraps the text without escaping it, which keeps the children's markup
		// as the builder wrote it.
		return SafeHtmlUtils.fromTrustedString(html);
	}
}
