/*
 * Implements the button values on top of WebUIThemeParts. The constructor hands the parts list to
 * the superclass, and each getter asks the inherited value method for a fixed name. The names are
 * plain string literals, so the compiler cannot catch a typo that leaves a getter reaching no
 * part.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.ArrayList;

/**
 * The theme values of buttons. Each value is the part named like its getter, such as "textColor".
 */
public class WebUIButtonParts extends WebUIThemeParts implements IWebUIButtonParts
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected WebUIButtonParts()
	{
	}

	public WebUIButtonParts(ArrayList<WebUIThemePart> parts)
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
	public String getTextColor()
	{
		return value("textColor");
	}

	@Override
	public String getMouseOverBorderColor()
	{
		return value("mouseOverBorderColor");
	}
}
