/*
 * Implements the input-control values on top of WebUIThemeParts: the constructor passes the parts
 * list up, and each getter asks the inherited value method for one fixed name. The fourteen names
 * follow one pattern, a state prefix (none, disabled, mouseOver, pressed, selection) followed by
 * BackgroundColor, BorderColor or TextColor.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.ArrayList;

/**
 * The theme values of input controls. Each value is the part named like its getter, such as "textColor".
 */
public class WebUIControlParts extends WebUIThemeParts implements IWebUIControlParts
{
	private static final long serialVersionUID = 1L;

	/** For GWT-RPC. */
	protected WebUIControlParts()
	{
	}

	/**
	 * The list goes to the superclass as it is; the getters below read from it only through value.
	 */
	public WebUIControlParts(ArrayList<WebUIThemePart> parts)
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
	public String getDisabledBackgroundColor()
	{
		return value("disabledBackgroundColor");
	}

	@Override
	public String getDisabledBorderColor()
	{
		return value("disabledBorderColor");
	}

	@Override
	public String getDisabledTextColor()
	{
		return value("disabledTextColor");
	}

	@Override
	public String getMouseOverBackgroundColor()
	{
		return value("mouseOverBackgroundColor");
	}

	@Override
	public String getMouseOverBorderColor()
	{
		return value("mouseOverBorderColor");
	}

	@Override
	public String getMouseOverTextColor()
	{
		return value("mouseOverTextColor");
	}

	@Override
	public String getPressedBackgroundColor()
	{
		return value("pressedBackgroundColor");
	}

	@Override
	public String getPressedBorderColor()
	{
		return value("pressedBorderColor");
	}

	@Override
	public String getPressedTextColor()
	{
		return value("pressedTextColor");
	}

	@Override
	public String getSelectionBackgroundColor()
	{
		// Selection has no border getter, so this state stops at background and text.
		return value("selectionBackgroundColor");
	}

	@Override
	public String getSelectionTextColor()
	{
		return value("selectionTextColor");
	}
}
