/*
 * Describes a clickable, link-like widget with heading text, optional notes, a non-displayed
 * value, an icon and a vertical or horizontal layout.
 */
package com.welvitro.ccollab.webclient.common.commandLink;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.IsWidget;

public interface ICommandLink extends IsWidget, HasText {
	/**
	 * Acts as a setter despite its name: true selects the vertical layout.
	 */
	void isVertical(boolean isVertical);

	void setNotes(String notes);

	void setValue(String value);

	String getValue();

	void setFontAwesomeIcon(String value);


	HandlerRegistration addClickHandler(ClickHandler clickHandler);

	void addStyleName(String style);


}
