package com.welvitro.ccollab.datamodel.themes;

/**
 * The theme values of the page as a whole.
 */
public interface IWebUIWindowParts extends IWebUIBaseParts
{
	String getBackgroundColor();

	String getWorkspaceColor();

	String getDescriptionTextColor();

	String getDescriptionTextFontSize();
}
