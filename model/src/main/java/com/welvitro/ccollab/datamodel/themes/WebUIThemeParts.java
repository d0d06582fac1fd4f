/*
 * Wraps a list of theme parts and finds values by name with a linear scan; subclasses turn each
 * typed getter into one such lookup.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of theme values. The groups with their own interfaces read their values by name.
 */
public class WebUIThemeParts implements IWebUIBaseParts
{
	private static final long serialVersionUID = 1L;

	private ArrayList<WebUIThemePart> parts;

	/** For GWT-RPC. */
	protected WebUIThemeParts()
	{
	}

	public WebUIThemeParts(ArrayList<WebUIThemePart> parts)
	{
		this.parts = parts;
	}

	@Override
	public List<IWebUIThemePart> enumParts()
	{
		// Returns a new list, so adding or removing entries leaves the group alone, but the parts
		// are shared and setValue on one changes the group.
		return new ArrayList<IWebUIThemePart>(parts);
	}

	/** The value with the given name, or null when the group has none. */
	protected String value(String name)
	{
		// If two parts share a name, the first in list order wins.
		for (WebUIThemePart part : parts)
			if (part.getName().equals(name))
				return part.getValue();
		return null;
	}
}
