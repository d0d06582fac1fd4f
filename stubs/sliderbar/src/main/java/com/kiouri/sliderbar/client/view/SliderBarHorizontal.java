/*
 * Stand-in for the slider bar widget library the image diff's Slider was written against (no
 * registry serves it): a small horizontal slider bar with only the members the client calls.
 */
package com.kiouri.sliderbar.client.view;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.kiouri.sliderbar.client.event.BarValueChangedEvent;
import com.kiouri.sliderbar.client.event.BarValueChangedHandler;
import com.kiouri.sliderbar.client.presenter.Display;
import com.kiouri.sliderbar.client.presenter.Presenter;

/**
 * A horizontal slider bar: a "less" widget, the scale with the drag widget on it, and a "more"
 * widget. The drag widget is dragged along the scale; a click on the scale moves it there, and
 * the less and more widgets step the value by one. Events go to the presenter in
 * {@link #presenter}, which subclasses may replace.
 */
public class SliderBarHorizontal extends Composite implements Display {

	protected Presenter presenter;

	private final HorizontalPanel panel = new HorizontalPanel();
	private final SimplePanel lessPanel = new SimplePanel();
	private final SimplePanel morePanel = new SimplePanel();
	private final AbsolutePanel scalePanel = new AbsolutePanel();
	private final FocusPanel dragPanel = new FocusPanel();
	private Widget scaleWidget;
	private int scaleHeight;
	private int dragPosition;

	public SliderBarHorizontal() {
		presenter = new Presenter(this, Presenter.Orientation.HORIZONTAL);

		panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		panel.setWidth("100%");
		panel.add(lessPanel);
		panel.add(scalePanel);
		panel.add(morePanel);
		panel.setCellWidth(scalePanel, "100%");
		scalePanel.setWidth("100%");
		scalePanel.add(dragPanel, 0, 0);

		dragPanel.addMouseDownHandler(new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				presenter.onDragMouseDown(event);
			}
		});
		dragPanel.addMouseMoveHandler(new MouseMoveHandler() {
			@Override
			public void onMouseMove(MouseMoveEvent event) {
				presenter.handleDragMouseMove(event);
			}
		});
		dragPanel.addMouseUpHandler(new MouseUpHandler() {
			@Override
			public void onMouseUp(MouseUpEvent event) {
				presenter.onDragMouseUp(event);
			}
		});
		scalePanel.addDomHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Clicks on the drag widget itself end a drag; only the scale moves the value.
				if (!dragPanel.getElement().isOrHasChild(Element.as(event.getNativeEvent().getEventTarget()))) {
					int x = event.getRelativeX(scalePanel.getElement()) - dragPanel.getOffsetWidth() / 2;
					presenter.onScaleClick(x);
				}
			}
		}, ClickEvent.getType());
		lessPanel.addDomHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.decrease();
			}
		}, ClickEvent.getType());
		morePanel.addDomHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.increase();
			}
		}, ClickEvent.getType());

		initWidget(panel);
	}

	public Presenter.Orientation getOrientation() {
		return Presenter.Orientation.HORIZONTAL;
	}

	public void setDragWidget(Widget dragWidget) {
		dragPanel.setWidget(dragWidget);
	}

	public void setLessWidget(Widget lessWidget) {
		lessPanel.setWidget(lessWidget);
	}

	public void setMoreWidget(Widget moreWidget) {
		morePanel.setWidget(moreWidget);
	}

	/**
	 * The scale is stretched along the bar; the given height is its own.
	 */
	public void setScaleWidget(Widget scaleWidget, int scaleHeight) {
		if (this.scaleWidget != null) {
			scalePanel.remove(this.scaleWidget);
		}
		this.scaleWidget = scaleWidget;
		this.scaleHeight = scaleHeight;
		scaleWidget.setWidth("100%");
		scaleWidget.setHeight(scaleHeight + "px");
		scalePanel.insert(scaleWidget, 0, 0, 0);
		layoutScale();
	}

	public void setMaxValue(int maxValue) {
		presenter.setMaxValue(maxValue);
	}

	public int getValue() {
		return presenter.getValue();
	}

	public void setValue(int value) {
		presenter.setValue(value);
	}

	public HandlerRegistration addBarValueChangedHandler(BarValueChangedHandler handler) {
		return addHandler(handler, BarValueChangedEvent.TYPE);
	}

	@Override
	public int getDragPosition() {
		return dragPosition;
	}

	@Override
	public void setDragPosition(int position) {
		dragPosition = position;
		scalePanel.setWidgetPosition(dragPanel, position, 0);
	}

	@Override
	public int getScaleLength() {
		return Math.max(0, scalePanel.getOffsetWidth() - dragPanel.getOffsetWidth());
	}

	@Override
	public void setCapture(boolean capture) {
		if (capture) {
			DOM.setCapture(dragPanel.getElement());
		} else {
			DOM.releaseCapture(dragPanel.getElement());
		}
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		// Sizes are known only once the bar is attached and laid out.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				layoutScale();
				presenter.layout();
			}
		});
	}

	/**
	 * The bar is as high as its scale and drag widget; the scale sits in its middle.
	 */
	private void layoutScale() {
		int height = Math.max(scaleHeight, dragPanel.getOffsetHeight());
		scalePanel.setHeight(height + "px");
		if (scaleWidget != null) {
			scalePanel.setWidgetPosition(scaleWidget, 0, (height - scaleHeight) / 2);
		}
	}
}
