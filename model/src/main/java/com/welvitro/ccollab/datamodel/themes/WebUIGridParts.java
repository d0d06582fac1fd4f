/*
 * Implements the table values on top of WebUIThemeParts: the constructor passes the parts list up,
 * and each getter asks the inherited value method for one fixed name. The strings are checked only
 * at run time, so a misspelled name still compiles.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.ArrayList;

/**
 * The theme values of tables. Each value is the part named like its getter, such as "textColor".
 */
public class WebUIGridParts extends WebUIThemeParts implements IWebUIGridParts
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected WebUIGridParts()
	{
	}

	public WebUIGridParts(ArrayList<WebUIThemePart> parts)
	{
		super(parts);
	}

	@Override
	public String getBackgroundColor()
	{
		return value("backgroundColor");
	}

	@Override
	public String getTextColor()
	{
		return value("textColor");
	}

	@Override
	public String getLineColor()
	{
		return value("lineColor");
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
	public String getEvenRowColor()
	{
		// Even and odd rows each read their own part, so a theme sets the two independently.
		return value("evenRowColor");
	}

	@Override
	public String getOddRowColor()
	{
		return value("oddRowColor");
	}
}
