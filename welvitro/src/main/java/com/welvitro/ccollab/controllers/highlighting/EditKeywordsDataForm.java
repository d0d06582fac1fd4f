/*
 * Edits the single keyword-level flag of a schema: whether keywords inherited from the base schema
 * are overridden. The checkbox is created only when a base schema is set, and `saveData` writes
 * its state, or false when it is absent, to the schema data after a submission.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.html.form.InputCheckbox;

import org.apache.commons.lang.StringUtils;

public class EditKeywordsDataForm extends BaseHighlightingForm {
    private static final String FORM_ID = "edit_keywords_data_form";

    /**
     * Null when the schema has no base schema.
     */
    private InputCheckbox isOverrideInheritedKeywords_Checkbox = null;

    public EditKeywordsDataForm(HighlightingController controller, IHighlightingSchema schema) {
        super(FORM_ID, controller, schema);

        setHasSubmit(true);
        setHasRevert(true);

        createControls();
    }

    private void createControls() {
        String parentSchemaGuid = schemaData.getParentSchemaGuidRawData();
        // The override check box is rendered only when a base schema is set
        if (StringUtils.isNotBlank(parentSchemaGuid)) {
            isOverrideInheritedKeywords_Checkbox = InputCheckbox.create(getName() + "_override_inherited_keywords");
            isOverrideInheritedKeywords_Checkbox.setTitle("Override inherited keywords");
            isOverrideInheritedKeywords_Checkbox.setEncodedHelpDoc("Enable if you want to ignore the keywords inherited from the base schema and define its own list of keywords.");
            isOverrideInheritedKeywords_Checkbox.setChecked(schemaData.isOverrideKeywords());
            addInput(isOverrideInheritedKeywords_Checkbox);
        }
    }

    @Override
    public boolean saveData() {
        if (!shouldSubmitData()) {
            return false;
        }

        // Stores false when the checkbox was not created, so a schema without a base never keeps
        // an override flag.
        boolean isOverride = isOverrideInheritedKeywords_Checkbox != null && isOverrideInheritedKeywords_Checkbox.isChecked();
        schemaData.setOverrideKeywords(isOverride);
        return true;
    }

}
