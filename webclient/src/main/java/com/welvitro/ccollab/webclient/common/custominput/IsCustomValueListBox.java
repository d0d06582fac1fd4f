/*
 * Contract for a list box whose value must come from a set of acceptable values and which can be
 * enabled or disabled. Rows can be rendered with one shared renderer or separate renderers for the
 * box and the list, and values can be greyed out by a predicate. Acceptable values are supplied
 * directly or through a callback whose overloads return a HandlerRegistration, optionally with a
 * plain-text or SafeHtml error message.
 */
package com.welvitro.ccollab.webclient.common.custominput;

import com.google.common.base.Function;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.HasEnabled;
import com.welvitro.ccollab.webclient.common.async.SuccessRunnable;

import java.util.Collection;

public interface IsCustomValueListBox<T> extends HasConstrainedValue<T>, HasEnabled {

  void setRenderer(SafeHtmlRenderer<T> renderer);

  void setBoxRenderer(SafeHtmlRenderer<T> renderer);

  void setListRenderer(SafeHtmlRenderer<T> renderer);

  void setIsValueDisabledFunction(Function<T, Boolean> isValueDisable);

  void redraw();

  void setAcceptableValues(Collection<T> values);

  HandlerRegistration setAcceptableValues(SuccessRunnable<Collection<T>> callback);

  HandlerRegistration setAcceptableValues(String errorMessage, SuccessRunnable<Collection<T>> callback);

  HandlerRegistration setAcceptableValues(SafeHtml errorMessage, SuccessRunnable<Collection<T>> callback);


}
