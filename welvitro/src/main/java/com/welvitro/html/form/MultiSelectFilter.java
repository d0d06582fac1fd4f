/*
 * Wraps one InputMultiSelect named "MultiSelect" and exposes it as the only sub-input. Printing,
 * the item list and the selection are all handed to that inner select, so items added here are the
 * ones it renders and reports as selected.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class MultiSelectFilter extends AbstractInputMulti {

	public MultiSelectFilter() {
		super();
		inputMultiSelect.setName("MultiSelect");
	}

	@Override
	protected List<IFormInput> getSubInputs() {
		return Arrays.asList(inputMultiSelect);
	}

	@Override
	public void printFormElement(FormContainer fc, HtmlWriter out)
			throws IOException {
		 inputMultiSelect.printFormElement(fc, out);
	}

    public void addItems(List<? extends IDropDownItem> items) {
        for (IDropDownItem item:items) {
            inputMultiSelect.addItem(item);
        }
    }

    /**
     * Scans the items in order and returns the first whose value equals the argument ignoring
     * case; returns null when none matches, including for a null argument.
     */
    public IDropDownItem getValueItem(final String value) {
        for (IDropDownItem item : getItems()) {
            if (item.getValue().equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    public String getItemTitle(final String itemId) {
        return inputMultiSelect.getItemTitle(itemId);
    }
	
	/**
	 * The selected set comes straight from the inner select, as parsed from its submitted value.
	 */
	public Set<IDropDownItem> getSelectedItems() {
		return inputMultiSelect.getSelectedItems();
	}

	public List<IDropDownItem> getItems() {
		return inputMultiSelect.getItems();
	}
	
	private InputMultiSelect inputMultiSelect =   new InputMultiSelect();
}
