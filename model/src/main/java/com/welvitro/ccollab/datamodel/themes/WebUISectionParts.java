/*
 * Implements the section values on top of WebUIThemeParts: the constructor passes the parts list
 * up, and each getter asks the inherited value method for one fixed name.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.ArrayList;

/**
 * The theme values of the sections of a page. Each value is the part named like its getter, such as "textColor".
 */
public class WebUISectionParts extends WebUIThemeParts implements IWebUISectionParts
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected WebUISectionParts()
	{
	}

	public WebUISectionParts(ArrayList<WebUIThemePart> parts)
	{
		super(parts);
	}

	@Override
	public String getBackgroundColor()
	{
		return value("backgroundColor");
	}

	@Override
	public String getBorderColor()
	{
		return value("borderColor");
	}

	@Override
	public String getBorderRadius()
	{
		// Read as text like the colours; nothing here checks what kind of value the part holds.
		return value("borderRadius");
	}

	@Override
	public String getHeaderBackgroundColor()
	{
		return value("headerBackgroundColor");
	}

	@Override
	public String getHeaderTextColor()
	{
		return value("headerTextColor");
	}

	@Override
	public String getTextColor()
	{
		return value("textColor");
	}
}
