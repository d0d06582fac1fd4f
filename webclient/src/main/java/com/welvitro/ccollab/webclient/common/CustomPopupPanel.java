/*
 * Popup panel that hides itself, passing autoClosed as false, on any focus or scroll event caught
 * by the root panel and on every window resize.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * A PopupPanel that auto-hides when the user scrolls, tabs out or resizes the window.
 */
public class CustomPopupPanel extends PopupPanel
{
	public CustomPopupPanel()
	{
		this(false, false);
	}

	public CustomPopupPanel(boolean autoHide)
	{
		this(autoHide, false);
	}

	/**
	 * autoHide and modal go straight to PopupPanel; the shorter constructors default each missing
	 * flag to false.
	 */
	public CustomPopupPanel(boolean autoHide, boolean modal)
	{
		super(autoHide, modal);

		RootPanel.get().addDomHandler((FocusHandler) event -> hide(false), FocusEvent.getType());
		RootPanel.get().addDomHandler((ScrollHandler) event -> hide(false), ScrollEvent.getType());
		Window.addResizeHandler(event -> hide(false));
	}
}
