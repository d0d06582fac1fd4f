/*
 * A named marker input that prints no HTML and only records whether its group is shown.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

/**
 * pseudo group item, which allows to show/hide parts of the form
 */
public class InputGroup extends InputBase {

	/**
	 * Stays false unless the two-argument constructor or setShown sets it.
	 */
	private boolean shown;

	public InputGroup(String name) {
		setName(name);
	}

	public InputGroup(String name, boolean isShown) {
		setName(name);
		shown = isShown;
	}

	/**
	 * Intentionally empty, so the group adds no markup of its own.
	 */
	@Override
	public void printFormElement(FormContainer container, HtmlWriter out) throws IOException {
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	public boolean isShown() {
		return shown;
	}

}
