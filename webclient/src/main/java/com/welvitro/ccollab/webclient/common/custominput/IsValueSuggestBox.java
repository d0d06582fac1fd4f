/*
 * Contract for a single-value suggest box over constrained values, exposing the typed text, the
 * empty-result message, a disabled-value predicate and redraw.
 */
package com.welvitro.ccollab.webclient.common.custominput;

import com.google.common.base.Function;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.HasEnabled;

public interface IsValueSuggestBox<T> extends HasConstrainedValue<T>, HasEnabled {

  String getText();

  void setNoSuggestionsMessage(String noSuggestionsMessage);

  void setIsValueDisabledFunction(Function<T, Boolean> isValueDisable);

  void redraw();

}
