package com.welvitro.ccollab.webclient.common;

import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.IsWidget;

import java.util.List;

/**
 * A value list box whose renderer can be changed after it is built and whose acceptable values
 * can be read back.
 */
public interface IsBetterValueListBox<T> extends HasConstrainedValue<T>, HasEnabled, IsWidget
{
	/**
	 * Changes how values render from then on; it must be set before the acceptable values are.
	 */
	void setRenderer(Renderer<T> renderer);

	/**
	 * @return the values last given to {@link #setAcceptableValues}, or null before any were given
	 */
	List<T> getAcceptableValues();
}
