/*
 * Contract for a suggest box bound to a constrained set of values that lets several values be
 * picked at once. It exposes the typed text, the current picks as a set, a way to clear them,
 * placeholder and empty-result texts, and a ButtonUpdatable activity.
 */
package com.welvitro.ccollab.webclient.common.custominput;

import com.google.common.base.Function;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.HasEnabled;
import com.welvitro.ccollab.webclient.common.ButtonUpdatable;

import java.util.Set;

public interface IsMultiSelectableSuggestBox<T> extends HasConstrainedValue<T>, HasEnabled {

  String getText();

  void setNoSuggestionsMessage(String noSuggestionsMessage);

  void setIsValueDisabledFunction(Function<T, Boolean> isValueDisable);

  void redraw();

  Set<T> getSelectedParticipants();

  void clearSelection();

  void setPlaceholder(String placeholderText);

  void setActivity(ButtonUpdatable activity);
}
