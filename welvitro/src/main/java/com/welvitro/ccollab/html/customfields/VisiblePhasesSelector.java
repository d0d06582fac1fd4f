/*
 * Places an "Apply to All Subphases" checkbox, checked by default, beside the visible-phases
 * drop-down from the base selector. The drop-down's options come from VisiblePhaseItem, with ANY
 * as the default. initialize loads the stored bits and checkbox state, and the static methods read
 * both back from a posted form, turning the select's value into database bits.
 */
package com.welvitro.ccollab.html.customfields;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.customfields.VisiblePhaseItem;
import com.welvitro.ccollab.datamodel.customfields.VisiblePhasesManager;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.List;

public class VisiblePhasesSelector extends AbstractPhasesSelector {
    public static final String VISIBLE_PHASE_CONTROLS_POSTFIX = "VisiblePhase";
    private static final String NEVER_VISIBLE_PHASE_LABEL = "Never Visible";
    /**
     * Used both when creating the checkbox and in the lookup in isApplyToAllSubPhases, so both use
     * the same control name.
     */
    private static final String allowToReworkControlName = Strings.toJavaIdentifier("Apply to Subitems");

    private InputCheckbox applyToAllSubPhasesCheckBox = InputCheckbox.create(allowToReworkControlName);

    public VisiblePhasesSelector() {
        super("Visible on Phases", VISIBLE_PHASE_CONTROLS_POSTFIX);
        // Set here rather than in fillOptionsList because the checkbox field is only initialized
        // after the super constructor returns.
        applyToAllSubPhasesCheckBox.setChecked(true);
    }

    public void initialize(VisiblePhasesManager phaseManager) {
        if (phaseManager == null) {
            return;
        }

        int bitsInformation = phaseManager.getIncludedPhases();
        // Unknown bits fall back to the base class's 0x7f entry with a warning.
        inputSelect.setDefaultValue(getSelectorItem(bitsInformation));
        applyToAllSubPhasesCheckBox.setChecked(phaseManager.isApplyForSubPhases());
    }

    @Override
    protected void fillOptionsList() {
        for (VisiblePhaseItem enumItem : VisiblePhaseItem.values()) {
            addSelectorItem(enumItem.getDatabaseBitsValue(),
                    new DropDownItem(enumItem.getHtmlValue(), enumItem.getHtmlName()));
        }
    }

    @Override
    protected String getDefaultItem() {
        return VisiblePhaseItem.ANY.getHtmlValue();
    }

    @Override
    public List<IFormInput> getSub() {
        // super.getSub builds a new list on each call, so adding the checkbox here does not
        // accumulate across calls.
        List<IFormInput> result = super.getSub();
        result.add(applyToAllSubPhasesCheckBox);

        return result;
    }

    @Override
    public void printFormElement(FormContainer container, HtmlWriter htmlWriter) throws IOException {
        printElement(container, htmlWriter);
        // The encoded spaces separate the select from the checkbox, and the trailing text labels
        // the checkbox.
        htmlWriter.printEncodedHtml("  ");

        applyToAllSubPhasesCheckBox.printFormElement(container, htmlWriter);
        htmlWriter.printEncodedHtml(" Apply to All Subphases");
    }

    /**
     * Gets list of bits representing phases that were selected by user
     *
     * @param form form posted by user
     * @return Int value - possible bits value or 0x7f if INCORRECT value was selected.
     */
    public static int getSelectedPhaseBits(Form form) {
        IFormInput input = form.getInputByName(Strings.toJavaIdentifier("Visible on Phases".toLowerCase() +
                VISIBLE_PHASE_CONTROLS_POSTFIX),
                true);
        String stringValue = input.getValue();

        //Find correct enum and use it.
        for (VisiblePhaseItem enumItem : VisiblePhaseItem.values()) {
            // A null or unmatched posted value matches no item, since equals returns false for
            // null. The loop then falls through to 0x7f.
            if (enumItem.getHtmlValue().equals(stringValue)) {
                return enumItem.getDatabaseBitsValue();
            }
        }
        return 0x7f;
    }

    /**
     * Checks whether the "Apply to All Subphases" checkbox is checked.
     *
     * @param form form posted by user
     * @return True if yes.
     */
    public static boolean isApplyToAllSubPhases(Form form) {
        InputCheckbox input = (InputCheckbox) form.getInputByName(allowToReworkControlName,
                true);
        return input.isChecked();
    }
}
