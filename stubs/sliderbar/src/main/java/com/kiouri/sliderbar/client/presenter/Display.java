/*
 * Stand-in for the slider bar widget library the image diff's Slider was written against (no
 * registry serves it): a small horizontal slider bar with only the members the client calls.
 */
package com.kiouri.sliderbar.client.presenter;

import com.google.gwt.event.shared.HasHandlers;

/**
 * The view of a slider bar as its presenter drives it. Positions are pixels of the drag widget's
 * travel along the scale, from 0 to {@link #getScaleLength()}.
 */
public interface Display extends HasHandlers {

	int getDragPosition();

	void setDragPosition(int position);

	/**
	 * @return how far the drag widget can travel, in pixels
	 */
	int getScaleLength();

	/**
	 * While captured, the mouse events of the whole page go to the drag widget.
	 */
	void setCapture(boolean capture);
}
