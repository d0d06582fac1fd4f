/*
 * Implements a theme as a plain holder: the constructor takes the key, the texts, the built-in
 * flag and eleven parts objects, and the getters return exactly those references. The getters
 * narrow the interface's return types to the concrete parts classes, so code that holds a
 * WebUITheme reaches WebUIThemeParts and its subclasses without casts. Only the title and
 * description can change after construction.
 */
package com.welvitro.ccollab.datamodel.themes;

/**
 * A look of the web pages: a named set of theme values in groups.
 */
public class WebUITheme implements IWebUITheme
{
	private static final long serialVersionUID = 1L;

	/**
	 * No setter exists, so this object's key stays as constructed.
	 */
	private String key;
	private String title;
	private String description;
	/**
	 * Only reported by isBuiltIn; setTitle and setDescription do not consult it.
	 */
	private boolean builtIn;
	private WebUISystemParts systemParts;
	private WebUIWindowParts windowParts;
	private WebUIControlParts controlParts;
	private WebUISectionParts sectionParts;
	/**
	 * Chat, phase diagram, toolbar and highlighting have no parts subclass of their own, so they
	 * are held as the base WebUIThemeParts.
	 */
	private WebUIThemeParts chatParts;
	private WebUILinkParts linkParts;
	private WebUIGridParts gridParts;
	private WebUIThemeParts phaseDiagramParts;
	private WebUIThemeParts toolbarParts;
	private WebUIButtonParts buttonParts;
	private WebUIThemeParts highlightingParts;

	/** For GWT-RPC. */
	protected WebUITheme()
	{
	}

	public WebUITheme(String key, String title, String description, boolean builtIn, WebUISystemParts systemParts,
			WebUIWindowParts windowParts, WebUIControlParts controlParts, WebUISectionParts sectionParts,
			WebUIThemeParts chatParts, WebUILinkParts linkParts, WebUIGridParts gridParts,
			WebUIThemeParts phaseDiagramParts, WebUIThemeParts toolbarParts, WebUIButtonParts buttonParts,
			WebUIThemeParts highlightingParts)
	{
		// Every parts object is stored by reference, so setting a value on a part obtained through
		// a getter changes this theme itself.
		this.key = key;
		this.title = title;
		this.description = description;
		this.builtIn = builtIn;
		this.systemParts = systemParts;
		this.windowParts = windowParts;
		this.controlParts = controlParts;
		this.sectionParts = sectionParts;
		this.chatParts = chatParts;
		this.linkParts = linkParts;
		this.gridParts = gridParts;
		this.phaseDiagramParts = phaseDiagramParts;
		this.toolbarParts = toolbarParts;
		this.buttonParts = buttonParts;
		this.highlightingParts = highlightingParts;
	}

	@Override
	public String getKey()
	{
		return key;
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

	@Override
	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public boolean isBuiltIn()
	{
		return builtIn;
	}

	/** The theme's parts say themselves what they are for. */
	@Override
	public IWebUIThemePartInfo getPartInfo(IWebUIThemePart part)
	{
		// Answers by the part's own type, not by looking it up in this theme: a part that
		// implements IWebUIThemePartInfo is returned cast, and any other part, or null, gives
		// null.
		return part instanceof IWebUIThemePartInfo ? (IWebUIThemePartInfo) part : null;
	}

	@Override
	public WebUISystemParts getSystemParts()
	{
		return systemParts;
	}

	@Override
	public WebUIWindowParts getWindowParts()
	{
		return windowParts;
	}

	@Override
	public WebUIControlParts getControlParts()
	{
		return controlParts;
	}

	@Override
	public WebUISectionParts getSectionParts()
	{
		return sectionParts;
	}

	@Override
	public WebUIThemeParts getChatParts()
	{
		return chatParts;
	}

	@Override
	public WebUILinkParts getLinkParts()
	{
		return linkParts;
	}

	@Override
	public WebUIGridParts getGridParts()
	{
		return gridParts;
	}

	@Override
	public WebUIThemeParts getPhaseDiagramParts()
	{
		return phaseDiagramParts;
	}

	@Override
	public WebUIThemeParts getToolbarParts()
	{
		return toolbarParts;
	}

	@Override
	public WebUIButtonParts getButtonParts()
	{
		return buttonParts;
	}

	@Override
	public WebUIThemeParts getHighlightingParts()
	{
		return highlightingParts;
	}
}
