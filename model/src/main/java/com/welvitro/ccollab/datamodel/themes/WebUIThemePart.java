/*
 * Holds one theme value with its name in the theme and the title and description shown for it.
 * Only the value can change after construction, through setValue; name, title and description stay
 * as given.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * One value of a theme, with its name in the theme and what the editor says about it.
 */
public class WebUIThemePart implements IWebUIThemePart, IWebUIThemePartInfo
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private String title;
	private String description;

	/** For GWT-RPC. */
	protected WebUIThemePart()
	{
	}

	/**
	 * No argument is checked. The name must not be null once the part sits in a WebUIThemeParts,
	 * whose lookup calls getName().equals on every part.
	 */
	public WebUIThemePart(String name, String value, String title, String description)
	{
		this.name = name;
		this.value = value;
		this.title = title;
		this.description = description;
	}

	/** The name of the value in the theme, such as "textColor". */
	public String getName()
	{
		return name;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getDescription()
	{
		return description;
	}
}
