/*
 * Gives link colours for two places, grids and sections, each normal and hovered.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * The theme values of links.
 */
public interface IWebUILinkParts extends IWebUIBaseParts
{
	String getGridColor();

	String getGridHoverColor();

	String getSectionColor();

	String getSectionHoverColor();
}
