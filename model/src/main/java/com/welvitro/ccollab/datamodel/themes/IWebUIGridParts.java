/*
 * Gives named access to table colours: body, lines, header, and separate even and odd rows.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * The theme values of tables.
 */
public interface IWebUIGridParts extends IWebUIBaseParts
{
	String getBackgroundColor();

	String getTextColor();

	String getLineColor();

	String getHeaderBackgroundColor();

	String getHeaderTextColor();

	String getEvenRowColor();

	String getOddRowColor();
}
