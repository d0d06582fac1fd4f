package com.welvitro.ccollab.datamodel.themes;

/**
 * The theme values of input controls.
 */
public interface IWebUIControlParts extends IWebUIBaseParts
{
	String getBackgroundColor();

	String getBorderColor();

	String getTextColor();

	String getDisabledBackgroundColor();

	String getDisabledBorderColor();

	String getDisabledTextColor();

	String getMouseOverBackgroundColor();

	String getMouseOverBorderColor();

	String getMouseOverTextColor();

	String getPressedBackgroundColor();

	String getPressedBorderColor();

	String getPressedTextColor();
}
