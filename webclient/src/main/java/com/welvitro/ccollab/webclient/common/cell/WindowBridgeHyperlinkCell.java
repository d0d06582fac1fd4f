/*
 * Renders a link whose href is the history token of a place that the subclass picks per row, and
 * handles clicks on that link itself. render and onBrowserEvent both map getPlace through the same
 * history mapper, so the href and the click target agree. WindowBridgeHyperlink.onClick then
 * decides whether the place opens in this window or a new one.
 */
package com.welvitro.ccollab.webclient.common.cell;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.BrowserEvents;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.place.shared.Place;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.common.WindowBridgeHyperlink;

/**
 * A cell showing a link to a place of the web client. As with {@link WindowBridgeHyperlink}, a
 * plain click goes to the place in this window and any other click opens it in a new one.
 */
public abstract class WindowBridgeHyperlinkCell<T> extends AbstractCell<T>
{
	private final AppPlaceHistoryMapper placeHistoryMapper;

	public WindowBridgeHyperlinkCell(AppPlaceHistoryMapper placeHistoryMapper)
	{
		// Registering CLICK is what makes onBrowserEvent receive clicks at all.
		super(BrowserEvents.CLICK);
		this.placeHistoryMapper = placeHistoryMapper;
	}

	protected abstract Place getPlace(Context context, T value);

	protected abstract String getLinkText(Context context, T value);

	@Override
	public void render(Context context, T value, SafeHtmlBuilder sb)
	{
		String token = placeHistoryMapper.getToken(getPlace(context, value));
		// The token is escaped because it goes into an attribute; the leading # makes the href a
		// fragment of this page.
		sb.appendHtmlConstant("<a href=\"#" + SafeHtmlUtils.htmlEscape(token) + "\">");
		sb.appendEscaped(getLinkText(context, value));
		sb.appendHtmlConstant("</a>");
	}

	@Override
	public void onBrowserEvent(Context context, Element parent, T value, NativeEvent event, ValueUpdater<T> valueUpdater)
	{
		// The super call keeps the base cell's own event handling before the click is acted on.
		super.onBrowserEvent(context, parent, value, event, valueUpdater);
		if (BrowserEvents.CLICK.equals(event.getType()))
		{
			// The token is rebuilt from the row's value at click time, not read back from the
			// rendered href.
			WindowBridgeHyperlink.onClick(placeHistoryMapper.getToken(getPlace(context, value)), Event.as(event));
		}
	}
}
