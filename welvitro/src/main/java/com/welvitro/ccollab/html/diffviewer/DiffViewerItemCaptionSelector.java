/*
 * Renders one checkbox per DiffViewerCaptionItem constant, each checked at first, as rows of an
 * HTML table, and converts between the checkbox states and an integer bit mask. The constructor
 * fills itemsList in the enum's declaration order. setBitsValue depends on that order, because it
 * pairs list positions with enum constants. getBitsValue goes the other way and looks up each
 * checked box's bits by its name.
 */
package com.welvitro.ccollab.html.diffviewer;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.AbstractFormInputContainer;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputCheckbox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiffViewerItemCaptionSelector extends AbstractFormInputContainer {
	public static final int EMPTY_VALUE = 0;

	/**
	 * Keeps the checkboxes in enum order. No method adds or removes entries after construction, so
	 * position i always matches DiffViewerCaptionItem.values()[i].
	 */
	private List<InputCheckbox> itemsList = new ArrayList<InputCheckbox>();

	private InputCheckbox createCheckBox(String name, String label, boolean state) {
		InputCheckbox checkbox = InputCheckbox.create(name);
		checkbox.setLabelText(label);
		// The title attribute carries the HTML name rather than the readable label.
		checkbox.setTitle(name);
		checkbox.setChecked(state);

		return checkbox;
	}


	public DiffViewerItemCaptionSelector() {
		for (DiffViewerCaptionItem item : DiffViewerCaptionItem.values()) {
			itemsList.add(createCheckBox(item.getHtmlName(), item.getDescription(), true));
		}
	}

	@Override
	public List<IFormInput> getSub() {
		List<IFormInput> results = new ArrayList<IFormInput>();
		for (InputCheckbox inputCheckbox : itemsList) {
			results.add(inputCheckbox);
		}

		return results;
	}

	@Override
	public void printFormElement(FormContainer container, HtmlWriter htmlWriter) throws IOException {
		htmlWriter.print("<table>");

		for (InputCheckbox inputCheckbox : itemsList) {
			htmlWriter.print("<tr><td style=\"border-bottom-width: 0px; border-top-width: 0px; color : #606060;\">");
			inputCheckbox.printFormElement(container, htmlWriter);
			htmlWriter.print("</td></tr>");
		}

		htmlWriter.print("</table>");
	}

	/**
	 * Checks box i when the mask shares any bit with constant i's database bits. For example, if
	 * the constants carry bits 1 and 2, a mask of 2 leaves the first box unchecked and checks the
	 * second.
	 */
	public void setBitsValue(int bitsValue) {
		DiffViewerCaptionItem[] captionItems = DiffViewerCaptionItem.values();

		for (int index = 0; index < captionItems.length; index++) {
			InputCheckbox inputCheckbox = itemsList.get(index);
			boolean isChecked = (bitsValue & captionItems[index].getDatabaseBitsValue()) != 0;
			inputCheckbox.setChecked(isChecked);
		}
	}

	/**
	 * Adds up the bits of the checked boxes, starting from EMPTY_VALUE, so nothing checked gives
	 * 0. With bits 1, 2 and 4 and the first and third boxes checked, the result is 5.
	 */
	public int getBitsValue() {
		int bitsValue = EMPTY_VALUE;

		for (InputCheckbox inputCheckbox : itemsList) {
			String name = inputCheckbox.getName();

			if (inputCheckbox.isChecked()) {
				bitsValue += DiffViewerCaptionItem.getBitsValueByName(name);
			}
		}

		return bitsValue;
	}

}
