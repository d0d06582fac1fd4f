/*
 * Provides a single "Allowed to Modify" drop-down listing every CustomFieldModifyRole in enum
 * order. The constructor fills and configures the select with ASSIGNED as the default. initialize
 * may then replace the default with a stored role, and getSelectedModifyRole turns a posted form
 * back into a role's int value. The select is the only sub-input and the only element printed.
 */
package com.welvitro.ccollab.html.customfields;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.customfields.ModifyRoleManager;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.AbstractFormInputContainer;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputSelect;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModifyRoleSelector extends AbstractFormInputContainer {
    private static final String MODIFY_ROLE_CONTROL_POSTFIX = "ModifyRole";
    private static final Log LOG = LogFactory.getLog(ModifyRoleSelector.class);

    protected InputSelect<IDropDownItem> inputSelect = new InputSelect<IDropDownItem>();
    /**
     * Holds the options as built; getOptionsList copies it before it reaches the select.
     */
    protected List<DropDownItem> selectorItemsList = new ArrayList<DropDownItem>();

    protected void addSelectorItem(DropDownItem selectorItem) {
        selectorItemsList.add(selectorItem);
    }

    protected void fillOptionsList() {
        for (CustomFieldModifyRole enumItem : CustomFieldModifyRole.values()) {
            addSelectorItem(new DropDownItem(enumItem.getHtmlValue(), enumItem.getHtmlName()));
        }
    }

    protected String getDefaultItem() {
        return CustomFieldModifyRole.ASSIGNED.getHtmlValue();
    }

    protected List<IDropDownItem> getOptionsList() {
        List<IDropDownItem> results = new ArrayList<IDropDownItem>();
        results.addAll(selectorItemsList);
        return results;
    }

    public ModifyRoleSelector() {
        // The options must exist before addItems below, so filling comes first.
        fillOptionsList();
        inputSelect.setTitle("Allowed to Modify");
        inputSelect.setName(Strings.toJavaIdentifier("Allowed to Modify" + MODIFY_ROLE_CONTROL_POSTFIX));
        inputSelect.addItems(getOptionsList());
        inputSelect.setDefaultValue(getDefaultItem());
    }

    @Override
    public List<IFormInput> getSub() {
        // A new list is built on each call, so callers may add to it without changing this
        // selector.
        List<IFormInput> results = new ArrayList<IFormInput>();
        results.add(inputSelect);
        return results;
    }

    protected void printElement(FormContainer container, HtmlWriter htmlWriter) throws IOException {
        inputSelect.printFormElement(container, htmlWriter);
    }

    @Override
    public void printFormElement(FormContainer container, HtmlWriter out) throws IOException {
        printElement(container, out);
    }

    public void initialize(ModifyRoleManager modifyRoleManager) {
        // With no manager, the ASSIGNED default set by the constructor stays.
        if (modifyRoleManager == null) {
            return;
        }

        CustomFieldModifyRole defaultItemEnum = modifyRoleManager.getModifyRole();
        // The default here is a new DropDownItem built from the stored role, whereas the
        // constructor passes the html value string.
        inputSelect.setDefaultValue(new DropDownItem(defaultItemEnum.getHtmlValue(), defaultItemEnum.getHtmlName()));
    }

    /**
     * Gets current modify role selected by user
     *
     * @param form form posted by user
     * @return Int value - possible modify role
     */
    public static int getSelectedModifyRole(Form form) {
        IFormInput input = form.getInputByName(Strings.toJavaIdentifier("Allowed to Modify".toLowerCase() + MODIFY_ROLE_CONTROL_POSTFIX),
                true);

        // ANY is the result when no input is found or when getModifyRoleByValue returns null for
        // the parsed number.
        CustomFieldModifyRole modifyRoleItemsEnum = CustomFieldModifyRole.ANY;
        if (input != null) {
            String stringValue = input.getValue();

            // The posted value must be a decimal integer. Integer.parseInt throws
            // NumberFormatException otherwise, including for a null value.
            modifyRoleItemsEnum = CustomFieldModifyRole.getModifyRoleByValue(Integer.parseInt(stringValue));
        }
        return modifyRoleItemsEnum != null ? modifyRoleItemsEnum.getValue() : CustomFieldModifyRole.ANY.getValue();
    }
}
