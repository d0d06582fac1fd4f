package com.welvitro.ccollab.datamodel.client.impl;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.IAutomaticLink;

/**
 * A rule of a review template that turns matching text in comments into a link.
 */
public class DMAutomaticLink implements IAutomaticLink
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

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMAutomaticLink newer, List<IUpdate> updates)
	{
		title = newer.title;
		regex = newer.regex;
		caseSensitive = newer.caseSensitive;
		urlFormat = newer.urlFormat;
		tooltip = newer.tooltip;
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
