/*
 * Combines a constrained value choice with a widget view. Its tabs are rendered as SafeHtml by a
 * renderer that can be replaced, and each value's tab can be styled on its own.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.IsWidget;

/**
 * A choice of one value among the acceptable ones, shown as a tab per value.
 */
public interface IValueTabBar<T> extends HasConstrainedValue<T>, IsWidget
{
	void setRenderer(SafeHtmlRenderer<T> renderer);

	/**
	 * Adds or removes a style name on the tab of the given value.
	 */
	void setStyleName(T value, String style, boolean add);
}
