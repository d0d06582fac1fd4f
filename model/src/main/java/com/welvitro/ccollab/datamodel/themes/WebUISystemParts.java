/*
 * Implements the error-box, footer and gap values on top of WebUIThemeParts. The constructor
 * passes the parts list up, and each getter asks the inherited value method for one fixed name.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.ArrayList;

/**
 * The theme values of error boxes, the footer and the gaps of the workspace. Each value is the part named like its getter, such as "textColor".
 */
public class WebUISystemParts extends WebUIThemeParts implements IWebUISystemParts
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected WebUISystemParts()
	{
	}

	public WebUISystemParts(ArrayList<WebUIThemePart> parts)
	{
		super(parts);
	}

	@Override
	public String getErrorBackgroundColor()
	{
		return value("errorBackgroundColor");
	}

	@Override
	public String getErrorBorderColor()
	{
		return value("errorBorderColor");
	}

	@Override
	public String getErrorTextColor()
	{
		return value("errorTextColor");
	}

	@Override
	public String getFooterBackgroundColor()
	{
		return value("footerBackgroundColor");
	}

	@Override
	public String getFooterTextColor()
	{
		return value("footerTextColor");
	}

	@Override
	public String getFooterHoverTextColor()
	{
		return value("footerHoverTextColor");
	}

	@Override
	public String getWorkspaceSectionGap()
	{
		// WebUIActiveTheme.getDefaultGap reads this getter through the assigned theme's system
		// parts, so this value replaces the "10px" fallback once a theme is assigned.
		return value("workspaceSectionGap");
	}
}
