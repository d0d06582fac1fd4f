package com.welvitro.ccollab.datamodel.themes;

import java.io.Serializable;
import java.util.List;

/**
 * A group of theme values, such as those of the buttons.
 */
public interface IWebUIBaseParts extends Serializable
{
	/** The values of the group, in the editor's order. */
	List<IWebUIThemePart> enumParts();
}
