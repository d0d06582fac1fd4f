package com.welvitro.ccollab.webclient.common.toggle;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.ToggleButton;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;

/** IToggles are those ugly down-triangle/right-triangle buttons used to toggle all sorts
 * of useful sections on and off in our UI.  These are (almost) exactly like ToggleButtons,
 * but some CSS is applied to show what they mean.
 */
public class DisclosureToggleButton extends ToggleButton
{
	private static final IWebclientResources COMMON_RESOURCES=GWT.create(IWebclientResources.class);
	private static final IWebclientStyle COMMON_STYLE=COMMON_RESOURCES.style();
	private static final IToggleResources RESOURCES=GWT.create(IToggleResources.class);

	/**
	 * Injected once, when the class loads, so the style names added in the constructor already
	 * have CSS behind them.
	 */
	static
	{
		COMMON_STYLE.ensureInjected();
		RESOURCES.style().ensureInjected();
	}

	public DisclosureToggleButton()
	{
		addStyleName(RESOURCES.style().disclosureToggleButton());
		addStyleName(COMMON_STYLE.displayInlineBlock());
	}
}
