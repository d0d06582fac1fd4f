package com.welvitro.ccollab.html.customfields;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.customfields.MandatoryPhaseItem;
import com.welvitro.ccollab.datamodel.customfields.MandatoryPhasesManager;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.util.Strings;

import java.io.IOException;

/**
 * Selector for the phases on which a custom field is mandatory. Items come from MandatoryPhaseItem
 * in declaration order.
 */
public class MandatoryPhasesSelector extends AbstractPhasesSelector {

    private static final String MANDATORY_PHASE_CONTROLS_POSTFIX = "MandatoryPhase";

    public MandatoryPhasesSelector() {
        super("Mandatory on Phases", MANDATORY_PHASE_CONTROLS_POSTFIX);
    }

    /**
     * A null manager keeps the NONE default set in the constructor. Unknown stored bits fall back
     * through getSelectorItem.
     */
    public void initialize(MandatoryPhasesManager phaseManager) {
        if (phaseManager == null) {
            return;
        }

        int bitsInformation = phaseManager.getIncludedPhases();
        inputSelect.setDefaultValue(getSelectorItem(bitsInformation));
    }

    @Override
    protected void fillOptionsList() {
        for (MandatoryPhaseItem enumItem : MandatoryPhaseItem.values()) {
            addSelectorItem(enumItem.getDatabaseBitsValue(),
                    new DropDownItem(enumItem.getHtmlValue(), enumItem.getHtmlName()));
        }
    }

    @Override
    protected String getDefaultItem() {
        return MandatoryPhaseItem.NONE.getHtmlValue();
    }

    @Override
    public void printFormElement(FormContainer container, HtmlWriter htmlWriter) throws IOException {
        printElement(container, htmlWriter);
    }

    /**
     * Gets list of bits representing phases that were selected by user
     *
     * @param form form posted by user
     * @return Int value - possible bits value or 0 if INCORRECT value was selected.
     */
    public static int getSelectedPhaseBits(Form form) {
        // This name must match the one the constructor builds from "Mandatory on Phases" and
        // MANDATORY_PHASE_CONTROLS_POSTFIX.
        IFormInput input = form.getInputByName(Strings.toJavaIdentifier("Mandatory on Phases".toLowerCase() +
                MANDATORY_PHASE_CONTROLS_POSTFIX),
                true);
        String stringValue = input.getValue();

        //Find correct value in enum and use it.
        for (MandatoryPhaseItem enumItem : MandatoryPhaseItem.values()) {
            if (enumItem.getHtmlValue().equals(stringValue)) {
                // Completed is saved with Inspection's bits. Whether Completed was picked is read
                // separately through isAllowToRework, so choosing Completed stores Inspection's
                // bits plus the rework flag.
                if (enumItem.getDatabaseBitsValue() == MandatoryPhaseItem.COMPLETED.getDatabaseBitsValue()) {
                    return MandatoryPhaseItem.INSPECTION.getDatabaseBitsValue();
                }
                return enumItem.getDatabaseBitsValue();
            }
        }
        return 0;
    }

    /**
     * Checks whether user should be allowed to change custom field value at Completed phase.
     *
     * @param form form posted by user
     * @return True if allowed.
     */
    public static boolean isAllowToRework(Form form) {
        // This is the only way to tell Completed from Inspection once getSelectedPhaseBits has
        // mapped both to the same bits.
        IFormInput input = form.getInputByName(Strings.toJavaIdentifier("Mandatory on Phases".toLowerCase() +
                MANDATORY_PHASE_CONTROLS_POSTFIX),
                true);
        String stringValue = input.getValue();

        //Check Completed phase is selected.
        return MandatoryPhaseItem.COMPLETED.getHtmlValue().equals(stringValue);
    }
}
