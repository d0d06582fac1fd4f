/*
 * Immutable implementation of IAction: the constructor sets four final strings once and the
 * getters return them; the three-argument constructor leaves the click script null.
 */
package com.welvitro.html;

public class ActionBase implements IAction
{
	public ActionBase( String title, String url, String tooltip )
	{
		this(title, url, tooltip, null);
	}
	
	public ActionBase(String title, String url, String tooltip, String onclick)
	{
		this.title = title;
		this.url = url;
		this.tooltip = tooltip;
		this.onclick = onclick;
	}

	public String getTitle()
	{
		return title;
	}

	public String getUrl()
	{
		return url;
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public String getOnClick()
	{
		return onclick;
	}
	
	private final String title;
	private final String url;
	private final String tooltip;
	private final String onclick;
}
