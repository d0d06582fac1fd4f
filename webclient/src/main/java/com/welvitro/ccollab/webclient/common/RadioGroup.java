/*
 * A generic radio-button group that maps each acceptable value to a button and reports the checked
 * button's value as the group's value. setAcceptableValues builds the buttons with one shared
 * name, so the browser keeps at most one checked. It also wires each button to fire the group's
 * change event with its value. The renderer, the enabled flag and one combined handler
 * registration carry over between rebuilds.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.RadioButton;

import java.util.Collection;
import java.util.Map;

/**
 * Radio Group
 */
public class RadioGroup<T> extends Composite implements HasConstrainedValue<T>, HasEnabled {

  /**
   * A linked map keeps buttons in the order the values were given, which is also the order
   * getValue scans.
   */
  private final Map<T, RadioButton> buttons = Maps.newLinkedHashMap();
  /**
   * Holds every per-button change handler, so a rebuild can detach them all at once.
   */
  private final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
  private final String name;
  private final FlowPanel panel = new FlowPanel();

  private Renderer<T> renderer;

  private boolean enabled = true;

  @UiConstructor
  public RadioGroup(String name) {
    this(name, DefaultRenderer.<T>getInstance());
  }

  public RadioGroup(String name, Renderer<T> renderer) {
    this.name = name;
    this.renderer = renderer;
    initWidget(panel);
  }

  /**
   * Changes renderer. Existing buttons are not re-rendered; takes effect on the next call to
   * {@link #setAcceptableValues(Collection)}.
   *
   * @param renderer renderer
   */
  public void setRenderer(Renderer<T> renderer) {
    this.renderer = renderer;
  }

  @Override
  public T getValue() {
    // Returns the value of the first checked button in insertion order, or null when none is
    // checked or no values are set.
    for (Map.Entry<T, RadioButton> buttonEntry : buttons.entrySet()) {
      if (buttonEntry.getValue().getValue()) {
        return buttonEntry.getKey();
      }
    }
    return null;
  }

  @Override
  public void setValue(T value) {
    for (Map.Entry<T, RadioButton> buttonEntry : buttons.entrySet()) {
      // Checks only the button whose value equals the given one. A value that is not among the
      // acceptable values unchecks every button. No events fire here.
      buttonEntry.getValue().setValue(Objects.equal(value, buttonEntry.getKey()));
    }
  }

  @Override
  public void setValue(T value, boolean fireEvents) {
    if (fireEvents) {
      // The comparison runs before the update so that only a real change fires. Example: with X
      // checked, setValue(X, true) fires nothing, while setValue(Y, true) fires one event carrying
      // Y.
      fireEvents = fireEvents && !Objects.equal(getValue(), value);
    }
    setValue(value);
    if (fireEvents) {
      ValueChangeEvent.fire(this, value);
    }
  }

  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> valueChangeHandler) {
    return addHandler(valueChangeHandler, ValueChangeEvent.getType());
  }

  @Override
  public void setAcceptableValues(Collection<T> values) {
    // A rebuild drops the old buttons and their handlers, so any earlier selection is lost and
    // getValue returns null until a value is set or picked.
    buttons.clear();
    panel.clear();
    handlerRegistration.removeHandler();

    for (final T value : values) {
      // The shared group name makes the browser treat these buttons as one mutually exclusive set.
      RadioButton button = new RadioButton(name, renderer.render(value));
      button.getElement().getStyle().setDisplay(Style.Display.BLOCK);
      handlerRegistration.add(button.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event) {
          // Re-fires the button's change as the group's event with this button's value. A group
          // setValue does not reach this handler, because setting a RadioButton's value without
          // the flag fires no event.
          ValueChangeEvent.fire(RadioGroup.this, value);
        }
      }));
      // New buttons follow the group's current enabled state.
      button.setEnabled(enabled);
      panel.add(button);
      buttons.put(value, button);
    }
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // The flag is stored so that buttons built by a later setAcceptableValues match it.
    this.enabled = enabled;
    for (RadioButton button : buttons.values()) {
      button.setEnabled(enabled);
    }
  }
}
