package com.welvitro.ccollab.datamodel.themes;

import java.io.Serializable;

/**
 * A look of the web pages: a named set of theme values in groups. Built-in themes cannot be
 * deleted.
 */
public interface IWebUITheme extends Serializable
{
	/** The key by which the server knows the theme. */
	String getKey();

	String getTitle();

	void setTitle(String title);

	String getDescription();

	void setDescription(String description);

	boolean isBuiltIn();

	IWebUIThemePartInfo getPartInfo(IWebUIThemePart part);

	IWebUIBaseParts getSystemParts();

	IWebUIBaseParts getWindowParts();

	IWebUIBaseParts getControlParts();

	IWebUIBaseParts getSectionParts();

	IWebUIBaseParts getChatParts();

	IWebUIBaseParts getLinkParts();

	IWebUIBaseParts getGridParts();

	IWebUIBaseParts getPhaseDiagramParts();

	IWebUIBaseParts getToolbarParts();

	IWebUIBaseParts getButtonParts();

	IWebUIBaseParts getHighlightingParts();
}
