/*
 * Implements RequiresResize for any composite. It passes onResize down to the wrapped widget only
 * when that widget can take it, and does nothing otherwise or while no widget is set.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.Widget;

/**
 * A composite that can sit in a layout panel whether or not its widget needs resizing: a resize
 * reaches the widget only where it implements {@link RequiresResize}.
 */
public abstract class OptionalResizeComposite extends Composite implements RequiresResize
{
	@Override
	public void onResize()
	{
		Widget widget = getWidget();
		if (widget instanceof RequiresResize)
		{
			((RequiresResize) widget).onResize();
		}
	}
}
