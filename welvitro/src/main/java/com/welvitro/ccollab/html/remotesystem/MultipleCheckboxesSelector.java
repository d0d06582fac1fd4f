/*
 * Builds a list of checkboxes from MultipleOptionsContainerItem values, renders them one per table
 * row, and reports their states as a single semicolon-separated string. Options are appended
 * either in bulk from an enum's constants, each unchecked, or one at a time with a given state.
 * Nothing stops the same name from being added twice. The order of addition is the order used both
 * for rendering and for getValue.
 */
package com.welvitro.ccollab.html.remotesystem;

import com.welvitro.ccollab.datamodel.remotesystem.MultipleOptionsContainerItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.AbstractFormInputContainer;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.util.Separator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultipleCheckboxesSelector extends AbstractFormInputContainer {
	private List<InputCheckbox> options = new ArrayList<InputCheckbox>();

	/**
	 * targetEnum must be an enum class whose constants implement MultipleOptionsContainerItem,
	 * since its constant array is cast to that interface's array type. Each call appends more
	 * options and keeps any existing ones.
	 */
	public void createDefaultOptions(Class targetEnum) {
		for (MultipleOptionsContainerItem item : (MultipleOptionsContainerItem[]) targetEnum.getEnumConstants()) {
			options.add(createCheckbox(item.getName(), item.getDescription(), false));
		}
	}

	/**
	 * state sets the initial checked flag, unlike createDefaultOptions, which always starts
	 * unchecked.
	 */
	public void addOption(MultipleOptionsContainerItem checkboxContainerItem, boolean state) {
		options.add(createCheckbox(checkboxContainerItem.getName(), checkboxContainerItem.getDescription(), state));
	}

	private InputCheckbox createCheckbox(String name, String label, boolean state) {
		InputCheckbox checkbox = InputCheckbox.create(name);
		checkbox.setLabelText(label);
		checkbox.setTitle(name);
		checkbox.setChecked(state);

		return checkbox;
	}

	@Override
	public List<IFormInput> getSub() {
		// Returns a new list, so a caller that changes it does not alter this selector's options.
		return new ArrayList<IFormInput>(options);
	}

	@Override
	public void printFormElement(FormContainer container, HtmlWriter htmlWriter) throws IOException {
		htmlWriter.print("<table>");

		for (InputCheckbox inputCheckbox : options) {
			htmlWriter.print("<tr><td style=\"border-bottom-width: 0px; border-top-width: 0px; color : #606060;\">");
			inputCheckbox.printFormElement(container, htmlWriter);
			htmlWriter.print("</td></tr>");
		}

		htmlWriter.print("</table>");
	}

	/**
	 * Each entry is the checkbox name, a colon, and true or false. The Separator is appended
	 * before each entry, in list order.
	 */
	@Override
	public String getValue() {
		Separator separator = new Separator(";");
		StringBuilder value = new StringBuilder();
		for (InputCheckbox option : options) {
			value.append(separator).append(option.getName()).append(":").append(option.isChecked());
		}
		return value.toString();
	}
}
