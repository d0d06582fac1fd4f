/*
 * Gives named access to error-box and footer colours and to the section gap, which
 * WebUIActiveTheme.getDefaultGap reads.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * The theme values of error boxes, the footer and the gaps of the workspace.
 */
public interface IWebUISystemParts extends IWebUIBaseParts
{
	String getErrorBackgroundColor();

	String getErrorBorderColor();

	String getErrorTextColor();

	String getFooterBackgroundColor();

	String getFooterTextColor();

	String getFooterHoverTextColor();

	String getWorkspaceSectionGap();
}
