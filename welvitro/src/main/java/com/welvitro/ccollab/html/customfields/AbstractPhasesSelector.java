/*
 * Base class for a single phase drop-down. A subclass registers its options with their database
 * bit values, and the constructor loads them into the select and sets its title, name and default.
 * Stored bits are later mapped back to an option through the map keyed by bits, falling back to
 * the entry under 0x7f for unknown values.
 */
package com.welvitro.ccollab.html.customfields;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.AbstractFormInputContainer;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputSelect;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractPhasesSelector extends AbstractFormInputContainer {
    private static final Log LOG = LogFactory.getLog(AbstractPhasesSelector.class);
    protected InputSelect<IDropDownItem> inputSelect = new InputSelect<IDropDownItem>();
    protected static final String ANY_PHASE_LABEL = "Any";
    protected static final String NONE_PHASE_LABEL = "None";

    /**
     * Both collections are filled only through addSelectorItem. The map gives lookup by bits, and
     * the list keeps registration order for the options.
     */
    protected Map<Integer, DropDownItem> selectorItemsMap = new HashMap<Integer, DropDownItem>();
    protected List<DropDownItem> selectorItemsList = new ArrayList<DropDownItem>();

    protected DropDownItem getSelectorItem(int bitPhasesValue) {
        if (!selectorItemsMap.containsKey(bitPhasesValue)) {
            LOG.warn(String.format("Database contains invalid value for Phase Selector. Current value is %d",
                    bitPhasesValue));
            // Example: stored bits 5 with no entry under 5 log a warning and return the item under
            // 0x7f, or null if nothing was registered there.
            return selectorItemsMap.get(0x7f);
        }

        return selectorItemsMap.get(bitPhasesValue);
    }

    protected void addSelectorItem(int bitsValue, DropDownItem selectorItem) {
        selectorItemsMap.put(bitsValue, selectorItem);
        selectorItemsList.add(selectorItem);
    }

    protected abstract void fillOptionsList();

    protected abstract String getDefaultItem();

    protected List<IDropDownItem> getOptionsList() {
        List<IDropDownItem> results = new ArrayList<IDropDownItem>();
        // Copied into a List<IDropDownItem> because a List<DropDownItem> cannot be passed where
        // that type is expected.
        results.addAll(selectorItemsList);
        return results;
    }

    public AbstractPhasesSelector(String selectorName, String childNamePostfix) {
        // Runs before subclass field initializers, so a subclass's fillOptionsList may use only
        // these inherited collections and not its own fields.
        fillOptionsList();
        inputSelect.setTitle(selectorName);
        inputSelect.setName(Strings.toJavaIdentifier(selectorName + childNamePostfix));
        inputSelect.addItems(getOptionsList());
        inputSelect.setDefaultValue(getDefaultItem());
    }

    @Override
    public List<IFormInput> getSub() {
        List<IFormInput> results = new ArrayList<IFormInput>();
        results.add(inputSelect);
        return results;
    }

    protected void printElement(FormContainer container, HtmlWriter htmlWriter) throws IOException {
        inputSelect.printFormElement(container, htmlWriter);
    }
}
