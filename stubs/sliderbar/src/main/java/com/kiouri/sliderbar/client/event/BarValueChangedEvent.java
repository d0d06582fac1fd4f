/*
 * Stand-in for the slider bar widget library the image diff's Slider was written against (no
 * registry serves it): a small horizontal slider bar with only the members the client calls.
 */
package com.kiouri.sliderbar.client.event;

import com.google.gwt.event.shared.GwtEvent;

/**
 * The value of a slider bar changed (by dragging, clicking or setting it); the value counts from
 * 0 to the bar's maximum.
 */
public class BarValueChangedEvent extends GwtEvent<BarValueChangedHandler> {

	public static final Type<BarValueChangedHandler> TYPE = new Type<BarValueChangedHandler>();

	private final int value;

	public BarValueChangedEvent(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public Type<BarValueChangedHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(BarValueChangedHandler handler) {
		handler.onBarValueChanged(this);
	}
}
