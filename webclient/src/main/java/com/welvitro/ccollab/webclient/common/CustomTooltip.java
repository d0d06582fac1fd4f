/*
 * Shows a tooltip after a hover delay, in one popup shared by every instance. A mouse-over starts
 * a timer of getDelayMillis (750 ms by default); a mouse-out before it fires cancels it and hides
 * the popup, while a timer that fires fills the popup from getContents and places it next to the
 * target. addHtmlTooltip builds a SafeHtmlTooltip that asks its supplier for fresh HTML on each
 * show. Because the popup is static, only one tooltip is visible at a time, and hide from any
 * instance clears it.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.common.base.Supplier;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;

public abstract class CustomTooltip
{
	private static final PopupPanel POPUP;
	private static final int DEFAULT_DELAY_MILLIS = 750;
	private Timer timer;

	static
	{
		// Set up once for all tooltips: no animation, no auto-hide on outside clicks, but it
		// closes on history changes, and the tooltip CSS is injected before use.
		POPUP = new PopupPanel();
		POPUP.setAnimationEnabled(false);
		POPUP.setAutoHideEnabled(false);
		POPUP.setAutoHideOnHistoryEventsEnabled(true);
		POPUP.setGlassEnabled(false);
		POPUP.setModal(false);
		final Style style = GWT.<Resources>create(Resources.class).style();
		style.ensureInjected();
		POPUP.addStyleName(style.tooltip());
	}

	protected CustomTooltip()
	{
	}

	public void hookMouse(final Widget target)
	{
		target.addDomHandler(new MouseOverHandler()
		{
			public void onMouseOver(MouseOverEvent event)
			{
				// The null check stops repeated mouse-over events from scheduling more timers; run
				// clears the field so the next hover starts a new delay.
				if (timer == null)
				{
					timer = new Timer()
					{
						@Override
						public void run()
						{
							CustomTooltip.this.show(target);
							timer = null;
						}
					};
					timer.schedule(getDelayMillis());
				}
			}
		}, MouseOverEvent.getType());
		target.addDomHandler(new MouseOutHandler()
		{
			public void onMouseOut(MouseOutEvent event)
			{
				if (timer != null)
				{
					timer.cancel();
					timer = null;
				}
				// Runs even when nothing was shown, emptying the shared popup.
				hide();
			}
		}, MouseOutEvent.getType());
	}

	protected void show(UIObject target)
	{
		POPUP.setWidget(getContents());
		POPUP.showRelativeTo(target);
	}

	public void hide()
	{
		POPUP.clear();
		POPUP.hide();
	}

	protected int getDelayMillis()
	{
		return DEFAULT_DELAY_MILLIS;
	}

	protected abstract Widget getContents();

	public static CustomTooltip addHtmlTooltip(final Widget target, final Supplier<SafeHtml> contentSupplier)
	{
		CustomTooltip tooltip = new SafeHtmlTooltip()
		{
			@Override
			protected SafeHtml getHtmlContents()
			{
				return contentSupplier.get();
			}
		};
		tooltip.hookMouse(target);
		// The width cap is 95% of the client width at the time the tooltip is added, for example
		// 1000 px gives 950 px; it is set on the shared popup, so the latest call applies to all
		// tooltips.
		POPUP.getElement().getStyle().setPropertyPx("maxWidth", (int) (Window.getClientWidth() * .95));
		return tooltip;
	}

	protected interface Resources extends ClientBundle
	{
		@Source("CustomTooltip.css")
		Style style();
	}

	protected interface Style extends CssResource
	{
		String tooltip();
	}

	private abstract static class SafeHtmlTooltip extends CustomTooltip
	{
		/**
		 * One HTML widget shared by all HTML tooltips; getContents overwrites its content from the
		 * supplier on every show.
		 */
		private static final HTML CONTENT_WIDGET = new HTML();

		@Override
		protected Widget getContents()
		{
			CONTENT_WIDGET.setHTML(getHtmlContents());
			return CONTENT_WIDGET;
		}

		protected abstract SafeHtml getHtmlContents();
	}
}
