/*
 * Gives a section's box values (background, border, corner radius), its header colours and its
 * text colour.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * The theme values of the sections of a page.
 */
public interface IWebUISectionParts extends IWebUIBaseParts
{
	String getBackgroundColor();

	String getBorderColor();

	String getBorderRadius();

	String getHeaderBackgroundColor();

	String getHeaderTextColor();

	String getTextColor();
}
