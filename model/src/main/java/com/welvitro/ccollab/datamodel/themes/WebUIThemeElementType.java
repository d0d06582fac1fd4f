/*
 * Lists the groups that theme values fall into; each constant carries a display label, set once by
 * the constructor and returned by getName.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * The groups of theme values, each with its tab in the theme editor.
 */
public enum WebUIThemeElementType
{
	UNDEFINED("Undefined"),
	SYSTEM("System"),
	WINDOW("Window"),
	CONTROL("Controls"),
	SECTION("Sections"),
	CHAT("Chat"),
	HYPERLINK("Hyperlinks"),
	GRID("Grids"),
	PHASE_DIAGRAM("Phase Diagram"),
	TOOLBAR("Toolbar"),
	BUTTON("Buttons"),
	HIGHLIGHTING("Highlighting");

	/**
	 * Labels don't always match the constant names (CONTROL shows as "Controls"), so use getName,
	 * not name(), for display text.
	 */
	private final String name;

	private WebUIThemeElementType(String name)
	{
		this.name = name;
	}

	/** The name of the group in the editor. */
	public String getName()
	{
		return name;
	}
}
