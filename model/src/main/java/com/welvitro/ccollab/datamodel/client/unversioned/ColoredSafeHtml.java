/*
 * Pairs rendered diff text as SafeHtml with a flag telling whether it carries syntax colouring, as
 * one serializable value for the client.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;

import com.google.gwt.safehtml.shared.SafeHtml;

/**
 * Rendered text of a diff, with whether the server highlighted its syntax.
 */
public class ColoredSafeHtml implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SafeHtml safeHtml;
	private boolean colored;

	/** For GWT-RPC. */
	protected ColoredSafeHtml()
	{
	}

	public ColoredSafeHtml(SafeHtml safeHtml, boolean colored)
	{
		this.safeHtml = safeHtml;
		this.colored = colored;
	}

	public SafeHtml getSafeHtml()
	{
		return safeHtml;
	}

	/**
	 * False means the text is plain, without colouring.
	 */
	public boolean isColored()
	{
		return colored;
	}
}
