package com.welvitro.ccollab.webclient.reviewfile.diff.image.slider;

import com.google.common.base.Preconditions;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.kiouri.sliderbar.client.event.BarValueChangedEvent;
import com.kiouri.sliderbar.client.event.BarValueChangedHandler;
import com.kiouri.sliderbar.client.presenter.Display;
import com.kiouri.sliderbar.client.presenter.Presenter;
import com.kiouri.sliderbar.client.view.SliderBarHorizontal;

/**
 * This is a GWT wrapper around the SliderBar library.
 * 
 */
public class Slider extends Composite implements HasValue<Integer>
{
	/**
	 * The moreLessLabels class styles the "-" and "+" end labels.
	 */
	interface IStyle extends CssResource
	{
		String moreLessLabels();
	}

	interface IResources extends ClientBundle
	{
		@Source("slider.css")
		IStyle style();

		@Source("slide-knob.png")
		ImageResource slideKnob();

		/**
		 * The tray is shown through its URL with getSafeUri, so inlining is turned off.
		 */
		@Source("slider-tray.png")
		@ImageResource.ImageOptions(preventInlining = true)
		ImageResource sliderTray();
	}

	private static final IResources RESOURCES = (IResources)GWT.create(IResources.class);

	/**
	 * The CSS is injected once, when the class loads, so the label style exists before any slider
	 * is built.
	 */
	static
	{
		RESOURCES.style().ensureInjected();
	}

	private class LivePresenter extends Presenter
	{
		public LivePresenter(Display display, Orientation orientation)
		{
			super(display, orientation);
		}

		@Override
		protected void onDragMouseMove(MouseMoveEvent event)
		{
			super.onDragMouseMove(event);
			// With liveDrag on, the value is recomputed from the knob position on every mouse
			// move. The knob then snaps to that value's position. With it off, only the base drag
			// handling runs.
			if (inDrag && Slider.this.liveDrag)
			{
				currentValue = this.sliderBarCalulator.clcValueByAbsPosition(display.getDragPosition());
				this.setDragPosition(this.sliderBarCalulator.clcAbsPositionByValue(currentValue), true);
			}
		}
	}

	private final BarValueChangedHandler barValueChangedHandler = new BarValueChangedHandler()
	{
		@Override
		public void onBarValueChanged(BarValueChangedEvent event)
		{
			// Programmatic setValue(..., false) clears fireEvents so that this change is not
			// re-fired.
			if (!fireEvents)
				return;

			// The bar counts from 0, so minValue is added back. For example, with minValue 10, a
			// bar value of 15 is reported as 25.
			int value = event.getValue();
			value += minValue;

			// Re-fire event for bar change.
			ValueChangeEvent.fire(Slider.this, value);
		}
	};

	private final SliderBarHorizontal widget;

	private boolean fireEvents = true;

	/**
	 * Off by default, so the base drag behaviour applies.
	 */
	private boolean liveDrag = false;

	private int minValue = 0;
	private int maxValue = 100;

	public Slider()
	{
		widget = new SliderBarHorizontal()
		{
			{
				// This runs in an instance initializer, after the SliderBarHorizontal constructor.
				// It replaces the default presenter before the parts are set.
				presenter = new LivePresenter(this, this.getOrientation());
				setDragWidget(new Image(RESOURCES.slideKnob()));
				String moreLessWidth = "2ex";
				Label lessWidget = new Label("-");
				lessWidget.setWidth(moreLessWidth);
				lessWidget.addStyleName(RESOURCES.style().moreLessLabels());
				setLessWidget(lessWidget);
				Image scaleImage = new Image(RESOURCES.sliderTray().getSafeUri());
				setScaleWidget(scaleImage, RESOURCES.sliderTray().getHeight());
				Label moreWidget = new Label("+");
				moreWidget.setWidth(moreLessWidth);
				moreWidget.addStyleName(RESOURCES.style().moreLessLabels());
				setMoreWidget(moreWidget);
			}
		};

		// Matches the defaults of minValue 0 and maxValue 100.
		widget.setMaxValue(100);

		initWidget(widget);

		// Re-fire event for bar change.
		widget.addBarValueChangedHandler(barValueChangedHandler);
	}

	/**
	 * Set the minimum value for the slider.
	 * 
	 * @param minValue The value to set.
	 * @throws IllegalArgumentException if the value is negative or greater than the maximum value.
	 */
	public void setMinValue(int minValue) throws IllegalArgumentException
	{
		// A negative minimum is rejected, and so is a minimum above the current maximum.
		Preconditions.checkArgument(minValue >= 0, "minValue (%s) must be >= zero", minValue);
		Preconditions.checkArgument(minValue <= maxValue, "minvalue(%s) must be <= maxValue(%s)", minValue, maxValue);

		this.minValue = minValue;

		widget.setMaxValue(maxValue - minValue);

		if (widget.getValue() < minValue)
			setValue(minValue, false);
	}

	/**
	 * Set the maximum value for the slider.
	 * 
	 * @param maxValue The value to set.
	 * @throws IllegalArgumentException if the value is less than the minimum value.
	 */
	public void setMaxValue(int maxValue) throws IllegalArgumentException
	{
		Preconditions.checkArgument(maxValue >= minValue, "maxValue(%s) must be >= minValue(%s)", maxValue, minValue);

		this.maxValue = maxValue;

		widget.setMaxValue(maxValue - minValue);
	}

	/**
	 * Control how we behave when user drags the slider.
	 * 
	 * @param liveDrag If true, then the slider position is updated on every notch traveled while dragging the slider. Otherwise, nothing
	 *            happens until the user stops dragging.
	 */
	public void setLiveDrag(boolean liveDrag)
	{
		this.liveDrag = liveDrag;
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Integer> handler)
	{
		return this.addHandler(handler, ValueChangeEvent.getType());
	}

	@Override
	public Integer getValue()
	{
		// The raw bar value is offset by minValue. With minValue 10, a bar value of 0 returns 10.
		int value = widget.getValue();
		value += minValue;
		return value;
	}

	@Override
	public void setValue(Integer value)
	{
		setValue(value, false);
	}

	@Override
	public void setValue(Integer newValue, boolean fireEvents)
	{
		// The value is converted to the bar's zero-based scale. With minValue 10, setValue(25)
		// stores 15.
		newValue = newValue - this.minValue;

		try
		{
			this.fireEvents = fireEvents;
			this.widget.setValue(newValue);
		}
		finally
		{
			this.fireEvents = true;
		}
	}
}
