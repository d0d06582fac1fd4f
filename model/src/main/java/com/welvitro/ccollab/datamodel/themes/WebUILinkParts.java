/*
 * Implements the link values on top of WebUIThemeParts. The constructor passes the parts list up,
 * and each getter asks the inherited value method for a fixed name. The names pair a place with a
 * state: grid or section, normal or hover.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.ArrayList;

/**
 * The theme values of links. Each value is the part named like its getter, such as "textColor".
 */
public class WebUILinkParts extends WebUIThemeParts implements IWebUILinkParts
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected WebUILinkParts()
	{
	}

	public WebUILinkParts(ArrayList<WebUIThemePart> parts)
	{
		super(parts);
	}

	@Override
	public String getGridColor()
	{
		return value("gridColor");
	}

	@Override
	public String getGridHoverColor()
	{
		return value("gridHoverColor");
	}

	@Override
	public String getSectionColor()
	{
		return value("sectionColor");
	}

	@Override
	public String getSectionHoverColor()
	{
		return value("sectionHoverColor");
	}
}
