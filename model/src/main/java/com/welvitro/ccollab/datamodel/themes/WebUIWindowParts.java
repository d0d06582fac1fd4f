/*
 * Exposes the window group's values through typed getters, each a by-name lookup in the inherited
 * list. A getter returns null when its part is absent, and every value comes back as the stored
 * string, unparsed.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.ArrayList;

/**
 * The theme values of the page as a whole. Each value is the part named like its getter, such as "textColor".
 */
public class WebUIWindowParts extends WebUIThemeParts implements IWebUIWindowParts
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected WebUIWindowParts()
	{
	}

	/**
	 * The list is kept, not copied, so later changes to it show through the getters.
	 */
	public WebUIWindowParts(ArrayList<WebUIThemePart> parts)
	{
		super(parts);
	}

	@Override
	public String getBackgroundColor()
	{
		return value("backgroundColor");
	}

	@Override
	public String getWorkspaceColor()
	{
		return value("workspaceColor");
	}

	@Override
	public String getDescriptionTextColor()
	{
		return value("descriptionTextColor");
	}

	@Override
	public String getDescriptionTextFontSize()
	{
		// Returned as a string like the colours; no number is parsed and no unit is added.
		return value("descriptionTextFontSize");
	}

	@Override
	public String getWorkspaceTextColor()
	{
		return value("workspaceTextColor");
	}

	@Override
	public String getTabTextColor()
	{
		return value("tabTextColor");
	}

	@Override
	public String getTabBackgroundColor()
	{
		return value("tabBackgroundColor");
	}

	@Override
	public String getTabInactiveTextColor()
	{
		return value("tabInactiveTextColor");
	}

	@Override
	public String getTabInactiveBackgroundColor()
	{
		return value("tabInactiveBackgroundColor");
	}
}
