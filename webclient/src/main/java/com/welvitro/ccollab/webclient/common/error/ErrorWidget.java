/*
 * Inline message for form validation: a label and an arrow panel that share an error or warning
 * CSS class, with the arrow's direction set as a class on the root panel. setError and setWarning
 * swap those classes, set the text and hide the whole widget when the message is null or empty.
 * Enum constants map to CSS class names through a visitor, and both style sheets are injected when
 * the class loads.
 */
package com.welvitro.ccollab.webclient.common.error;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;

/**
 * Widget that can be used to indicate an error found by various form editing and validation processes.
 */
public class ErrorWidget extends Composite implements IErrorWidget {
	private static final IErrorResources RESOURCES = GWT.create(IErrorResources.class);
	private static final IErrorWidgetStyle STYLE = RESOURCES.errorWidgetStyle();
	private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);
	private static final IWebclientStyle COMMON_STYLE = COMMON_RESOURCES.style();
	static {
		// Injection has to come before the first rendering, or the class names would match no
		// rules.
		STYLE.ensureInjected();
		COMMON_STYLE.ensureInjected();
	}

	/**
	 * Each ArrowDirection constant calls its own visit method, so a new direction needs a new
	 * method that every visitor must then implement.
	 */
	interface IArrowDirectionVisitor<T> {
		T visitUp();

		T visitDown();

		T visitLeft();

		T visitRight();
	}

	public enum ArrowDirection {
		UP {
			@Override
			public <T> T accept(IArrowDirectionVisitor<T> visitor) { return visitor.visitUp(); }
		},
		LEFT {
			@Override
			public <T> T accept(IArrowDirectionVisitor<T> visitor) { return visitor.visitLeft(); }
		},
		RIGHT {
			@Override
			public <T> T accept(IArrowDirectionVisitor<T> visitor) { return visitor.visitRight(); }
		},
		DOWN {
			@Override
			public <T> T accept(IArrowDirectionVisitor<T> visitor) { return visitor.visitDown(); }
		};

		protected abstract <T> T accept(IArrowDirectionVisitor<T> visitor);
	}

	private static final IArrowDirectionVisitor<String> DIRECTION_STYLES = new IArrowDirectionVisitor<String>() {
		public String visitUp() { return STYLE.directionUp(); }

		public String visitDown() { return STYLE.directionDown(); }

		public String visitLeft() { return STYLE.directionLeft(); }

		public String visitRight() { return STYLE.directionRight(); }
	};

	private final Label label;

	private final SimplePanel arrow;

	public ErrorWidget() {
		label = new Label();
		label.addStyleName(STYLE.label());
		label.addStyleName(STYLE.error());
		// Starts as a non-wrapping error; neither display class is set until setStretchToWidth is
		// called.
		setAllowWrapLine(false);

		arrow = new SimplePanel();
		arrow.addStyleName(STYLE.arrow());
		arrow.addStyleName(STYLE.error());

		FlowPanel panel = new FlowPanel();
		panel.add(label);
		panel.add((Widget) arrow);

		initWidget(panel);
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);
		label.ensureDebugId(baseID + ".label");
		arrow.ensureDebugId(baseID + ".arrow");
	}

	public void setAllowWrapLine(boolean isAllowed) {
		// Removes one white-space class before adding the other, so only one applies at a time.
		if (isAllowed) {
			label.removeStyleName(COMMON_STYLE.whiteSpacePre());
			label.addStyleName(COMMON_STYLE.whiteSpacePreLine());
		} else {
			label.removeStyleName(COMMON_STYLE.whiteSpacePreLine());
			label.addStyleName(COMMON_STYLE.whiteSpacePre());
		}
	}

	public void setStretchToWidth(boolean isStretch) {
		if (isStretch) {
			label.removeStyleName(COMMON_STYLE.displayInlineBlock());
			label.addStyleName(COMMON_STYLE.displayBlock());
		} else {
			label.removeStyleName(COMMON_STYLE.displayBlock());
			label.addStyleName(COMMON_STYLE.displayInlineBlock());
		}
	}

	public void setArrowDirection(ArrowDirection direction) {
		for (ArrowDirection dir : ArrowDirection.values()) {
			// Adds the class for the chosen direction to the root panel and removes the other
			// three; null removes all four and hides the arrow.
			setStyleName(dir.accept(DIRECTION_STYLES), (dir == direction));
		}
		if (direction != null) {
			arrow.setVisible(true);
		} else {
			arrow.setVisible(false);
		}
	}

	@Override
	public String getText() {
		return label.getText();
	}

	@Override
	public void setText(String text) {
		label.setText(text);
	}

	@Override
	public void setError(String error) {
		label.removeStyleName(STYLE.warning());
		label.addStyleName(STYLE.error());
		arrow.removeStyleName(STYLE.warning());
		arrow.addStyleName(STYLE.error());
		// Visibility follows the message: null or empty hides the widget, so setError("") clears
		// an error that is showing.
		setVisible(!Strings.isNullOrEmpty(error));
		setText(error);
	}

	@Override
	public void setWarning(String warning) {
		// Mirrors setError, using the warning class in place of the error class.
		label.removeStyleName(STYLE.error());
		label.addStyleName(STYLE.warning());
		arrow.removeStyleName(STYLE.error());
		arrow.addStyleName(STYLE.warning());
		setVisible(!Strings.isNullOrEmpty(warning));
		setText(warning);
	}
}
