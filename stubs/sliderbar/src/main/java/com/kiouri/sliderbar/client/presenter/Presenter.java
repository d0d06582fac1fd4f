/*
 * Stand-in for the slider bar widget library the image diff's Slider was written against (no
 * registry serves it): a small horizontal slider bar with only the members the client calls.
 */
package com.kiouri.sliderbar.client.presenter;

import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.kiouri.sliderbar.client.event.BarValueChangedEvent;

/**
 * Keeps the value of a slider bar and moves its drag widget. Dragging moves the widget with the
 * mouse; on release the value is taken from where the widget stands and the widget snaps to that
 * value. Every change of value (and every snap) fires a {@link BarValueChangedEvent} from the
 * display.
 */
public class Presenter {

	public enum Orientation {
		HORIZONTAL
	}

	protected final Display display;
	protected final Orientation orientation;
	protected final SliderBarCalculator sliderBarCalulator = new SliderBarCalculator();

	protected int maxValue;
	protected int currentValue;
	protected boolean inDrag;

	private int dragStartMouse;
	private int dragStartPosition;

	public Presenter(Display display, Orientation orientation) {
		this.display = display;
		this.orientation = orientation;
	}

	public int getValue() {
		return currentValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = Math.max(0, maxValue);
		sliderBarCalulator.setMaxValue(this.maxValue);
		if (currentValue > this.maxValue) {
			setValue(this.maxValue);
		} else {
			layout();
		}
	}

	/**
	 * Sets the value (kept within 0 and the maximum) and moves the drag widget to it.
	 */
	public void setValue(int value) {
		currentValue = Math.max(0, Math.min(maxValue, value));
		measure();
		setDragPosition(sliderBarCalulator.clcAbsPositionByValue(currentValue), true);
	}

	/**
	 * Moves the drag widget back to where the value stands, e.g. once the scale has its size.
	 */
	public void layout() {
		measure();
		display.setDragPosition(sliderBarCalulator.clcAbsPositionByValue(currentValue));
	}

	/**
	 * Moves the drag widget; with fireEvent the current value is announced.
	 */
	protected void setDragPosition(int position, boolean fireEvent) {
		display.setDragPosition(position);
		if (fireEvent) {
			display.fireEvent(new BarValueChangedEvent(currentValue));
		}
	}

	public void onDragMouseDown(MouseDownEvent event) {
		measure();
		inDrag = true;
		dragStartMouse = event.getClientX();
		dragStartPosition = display.getDragPosition();
		display.setCapture(true);
		event.preventDefault();
	}

	protected void onDragMouseMove(MouseMoveEvent event) {
		if (!inDrag) {
			return;
		}
		int position = dragStartPosition + event.getClientX() - dragStartMouse;
		display.setDragPosition(Math.max(0, Math.min(display.getScaleLength(), position)));
		event.preventDefault();
	}

	public void onDragMouseUp(MouseUpEvent event) {
		if (!inDrag) {
			return;
		}
		inDrag = false;
		display.setCapture(false);
		currentValue = sliderBarCalulator.clcValueByAbsPosition(display.getDragPosition());
		setDragPosition(sliderBarCalulator.clcAbsPositionByValue(currentValue), true);
	}

	/**
	 * A click on the scale moves the value to that point.
	 */
	public void onScaleClick(int position) {
		measure();
		setValue(sliderBarCalulator.clcValueByAbsPosition(position));
	}

	public void increase() {
		setValue(currentValue + 1);
	}

	public void decrease() {
		setValue(currentValue - 1);
	}

	/**
	 * The view's entry for mouse moves; subclasses change the moving in {@link #onDragMouseMove}.
	 */
	public void handleDragMouseMove(MouseMoveEvent event) {
		onDragMouseMove(event);
	}

	private void measure() {
		sliderBarCalulator.setAbsMaxLength(display.getScaleLength());
	}
}
