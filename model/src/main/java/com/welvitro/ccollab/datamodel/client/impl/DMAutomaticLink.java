/*
 * Holds one rule of a review template for turning comment text that matches a pattern into a link.
 * The rule has a title, the pattern as a string, whether matching respects letter case, the format
 * of the link and its tooltip. The constructor sets every value, and the class has no setters,
 * only getters.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;

import com.welvitro.ccollab.datamodel.client.IAutomaticLink;

/**
 * A rule of a review template that turns matching text in comments into a link.
 */
public class DMAutomaticLink implements IAutomaticLink, Serializable
{
	private static final long serialVersionUID = 1L;

	private String title;
	private String regex;
	private boolean caseSensitive;
	private String urlFormat;
	private String tooltip;

	/** For GWT-RPC. */
	protected DMAutomaticLink()
	{
	}

	public DMAutomaticLink(String title, String regex, boolean caseSensitive, String urlFormat, String tooltip)
	{
		this.title = title;
		this.regex = regex;
		this.caseSensitive = caseSensitive;
		this.urlFormat = urlFormat;
		this.tooltip = tooltip;
	}

	public String getTitle()
	{
		return title;
	}

	@Override
	public String getRegex()
	{
		return regex;
	}

	@Override
	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	@Override
	public String getUrlFormat()
	{
		return urlFormat;
	}

	@Override
	public String getTooltip()
	{
		return tooltip;
	}
}
