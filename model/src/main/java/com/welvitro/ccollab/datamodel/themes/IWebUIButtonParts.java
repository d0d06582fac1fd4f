/*
 * Gives named access to the four button values, besides the ordered list from enumParts.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * The theme values of buttons.
 */
public interface IWebUIButtonParts extends IWebUIBaseParts
{
	String getBackgroundColor();

	String getBorderColor();

	String getTextColor();

	String getMouseOverBorderColor();
}
