/*
 * Stand-in for the slider bar widget library the image diff's Slider was written against (no
 * registry serves it): a small horizontal slider bar with only the members the client calls.
 */
package com.kiouri.sliderbar.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Told when the value of a slider bar changes.
 */
public interface BarValueChangedHandler extends EventHandler {

	void onBarValueChanged(BarValueChangedEvent event);
}
