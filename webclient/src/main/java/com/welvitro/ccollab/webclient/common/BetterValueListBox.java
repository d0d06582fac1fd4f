package com.welvitro.ccollab.webclient.common;

import com.google.common.collect.Lists;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.ValueListBox;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 *  This adds a useful workaround to the {@link ValueListBox}, by allowing the {@link ValueListBox#getAcceptableValues} method to be called after
 *   {@link ValueListBox#setAcceptableValues} is, which doesn't work out of the box.  It also contains a number of other improvements.  See
 *   {@link IsBetterValueListBox} for more detail.
 */
public class BetterValueListBox<T> extends ValueListBox<T> implements IsBetterValueListBox<T>
{

	/**
	 * The superclass receives this holder, so swapping its inner renderer changes how later values
	 * render without rebuilding the list box.
	 */
	@SuppressWarnings({"GwtInconsistentSerializableClass", "NonSerializableFieldInSerializableClass"})
	private SettableRenderer<T> rendererHolder;	// Is not GWT-class, does not have to be serializable
	private List<T> values;
	public BetterValueListBox()
	{
		this(new SettableRenderer<T>());
	}

	public BetterValueListBox(Renderer<T> renderer)
	{
		this();
		// Set after the chained constructor, because the holder is only created there.
		rendererHolder.renderer = renderer;
	}

	private BetterValueListBox(SettableRenderer<T> renderer)
	{
		super(renderer);
		rendererHolder = renderer;
	}

	@Override
	public void setRenderer(Renderer<T> renderer)
	{
		rendererHolder.renderer = renderer;
	}

	public ListBox getWidget()
	{
		return (ListBox) super.getWidget();
	}

	@Override
	public void setAcceptableValues(Collection<T> newValues)
	{
		// Rendering goes through the inner renderer, so it must be set before any values are
		// shown.
		if (rendererHolder.renderer == null)
		{
			throw new IllegalStateException("Cannot set acceptable values set before setting renderer");
		}
		// Non-List collections are copied into an ArrayList. A List argument is stored as given,
		// so later changes to it show through getAcceptableValues.
		if (!(newValues instanceof List))
		{
			newValues = Lists.newArrayList(newValues);
		}
		this.values = (List<T>) newValues;
		super.setAcceptableValues(newValues);
	}

	@Override
	public List<T> getAcceptableValues()
	{
		// Null until setAcceptableValues has been called.
		return values;
	}

	private static class SettableRenderer<T> implements Renderer<T>
	{
		private Renderer<T> renderer;

		@Override
		public String render(T object)
		{
			return renderer.render(object);
		}

		@Override
		public void render(T object, Appendable appendable) throws IOException
		{
			renderer.render(object, appendable);
		}
	}

	@Override
	public void setEnabled(boolean isEnabled)
	{
		this.getWidget().setEnabled(isEnabled);
	}

	@Override
	public boolean isEnabled()
	{
		return this.getWidget().isEnabled();
	}
}
