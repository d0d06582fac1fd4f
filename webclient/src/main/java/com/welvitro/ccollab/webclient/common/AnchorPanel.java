package com.welvitro.ccollab.webclient.common;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Iterator;

/**
 * An anchor that can hold a child widget. All HasWidgets calls go to a SimplePanel built on the
 * anchor's own element, so it keeps SimplePanel's limit of one child.
 */
public class AnchorPanel extends Anchor implements HasWidgets, HasWidgets.ForIsWidget
{
	private final SimplePanel panel;	// all operations applied to anchor are actually applied to the panel inside anchor

	public AnchorPanel()
	{
		super(DOM.createAnchor());
		setStyleName("gwt-Anchor");
		// The panel shares this anchor's element, so its child is rendered directly inside the
		// link.
		panel = new ExposedSimplePanel(getElement());
	}

	/**
	 * With useDefaultHref the anchor gets an href that does nothing when clicked.
	 */
	public AnchorPanel(boolean useDefaultHref)
	{
		this();
		if (useDefaultHref)
		{
			setHref("javascript:;"); //You need a "fake" href to get the correct styles
		}
	}

	/**
	 * A subclass of <code>SimplePanel</code> which allows the panel to be defined
	 * on an existing DOM element so that it can be nested inside another widget.
	 */
	private static class ExposedSimplePanel extends SimplePanel
	{
		public ExposedSimplePanel(Element element)
		{
			super(element);
		}
	}

	public boolean remove(Widget w)
	{
		return panel.remove(w);
	}

	public boolean remove(IsWidget child)
	{
		return panel.remove(child);
	}

	public Iterator<Widget> iterator()
	{
		return panel.iterator();
	}

	public void add(IsWidget child)
	{
		panel.add(child);
	}

	public void add(Widget w)
	{
		panel.add(w);
	}

	public void clear()
	{
		panel.clear();
	}
}
