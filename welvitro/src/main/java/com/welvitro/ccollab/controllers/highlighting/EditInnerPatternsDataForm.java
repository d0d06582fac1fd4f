/*
 * Edits a schema's embedded-code settings: whether inherited embedded patterns are overridden, and
 * which other schema highlights embedded fragments. Both inputs are built in the constructor and
 * preset from the schema data; `saveData` writes them back to the schema data after a submission.
 * The override checkbox exists only when a base schema is set, so the rest of the form must cope
 * with it being null. This form sits on the embedded-code tab of EditHighlightingSchemaForm.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.html.form.InputSelect;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class EditInnerPatternsDataForm extends BaseHighlightingForm {
    private static final String FORM_ID = "edit_inner_patterns_data_form";

    /**
     * Stays null when the schema has no base schema.
     */
    private InputCheckbox isOverrideInheritedPatterns_Checkbox = null;

    private InputSelect<IDropDownItem> innerSchema_ComboBox;

    public EditInnerPatternsDataForm(HighlightingController controller, IHighlightingSchema schema) {
        super(FORM_ID, controller, schema);

        // Has its own submit and revert buttons, separate from the enclosing schema editor's Save.
        setHasSubmit(true);
        setHasRevert(true);

        createControls();
    }

    private void createControls() {
        String parentSchemaGuid = schemaData.getParentSchemaGuidRawData();
        // The override check box is rendered only when a base schema is set
        if (StringUtils.isNotBlank(parentSchemaGuid)) {
            isOverrideInheritedPatterns_Checkbox = InputCheckbox.create(getName() + "_override_inherited_patterns");
            isOverrideInheritedPatterns_Checkbox.setTitle("Override inherited embedded code patterns");
            isOverrideInheritedPatterns_Checkbox.setEncodedHelpDoc("Enable if you want to ignore the patterns inherited from " +
                    "the base schema and define its own set of patterns.");
            isOverrideInheritedPatterns_Checkbox.setChecked(schemaData.isOverrideInnerPatterns());
            addInput(isOverrideInheritedPatterns_Checkbox);
        }

        createInnerSchemaComboBox();
    }

    /**
     * Excludes schemas with a blank key, the edited schema itself (key compared ignoring case),
     * any schema whose parent has the same key as the schema, and any schema derived from the
     * edited schema through its chain of base schemas.
     */
    private boolean canBeInner(String schemaKey, IHighlightingSchema nextSchema) {
        String nextSchemaKey = nextSchema.getKey();
        if (StringUtils.isBlank(nextSchemaKey)) {
            return false;
        }

        if (nextSchemaKey.equalsIgnoreCase(schemaKey)) {
            return false;
        }

        IHighlightingSchema parentSchema = nextSchema.getParentSchema();
        if (parentSchema != null) {
            String parentSchemaKey = parentSchema.getKey();
            // A schema whose parent has its own key ends the walk here; recursing on it would only
            // revisit the same schema.
            if (parentSchemaKey.equalsIgnoreCase(nextSchemaKey)) {
                return false;
            }

            // Continues up the chain, so when editing A, a candidate C based on B, which is based
            // on A, is rejected once the walk reaches A.
            return canBeInner(schemaKey, parentSchema);
        }

        return true;
    }

    private void createInnerSchemaComboBox() {
        innerSchema_ComboBox = new InputSelect<IDropDownItem>();
        innerSchema_ComboBox.setName(FORM_ID + "_inner_schema");
        innerSchema_ComboBox.setTitle("Embedded code schema");
        innerSchema_ComboBox.setEncodedHelpDoc("Select schema for highlighting embedded code fragments.");

        // The empty-key "None" item lets the embedded schema be cleared.
        innerSchema_ComboBox.addItem(new DropDownItem("", "None"));
        IHighlightingSchemasManager highlightingManager = getHighlightingManager();
        Collection<IHighlightingSchema> highlightingSchemas = highlightingManager.enumSchemas();
        String schemaKey = schema.getKey();

        // Candidates keep the manager's enumeration order; unlike the base-schema list, they are
        // not sorted by title.
        for (IHighlightingSchema nextSchema : highlightingSchemas) {
            if (!canBeInner(schemaKey, nextSchema))
                continue;

            innerSchema_ComboBox.addItem(new DropDownItem(nextSchema.getKey(), nextSchema.getTitle()));
        }

        innerSchema_ComboBox.setDefaultValue(schemaData.getInnerSchemaGuidRawData());
        addInput(innerSchema_ComboBox);
    }

    @Override
    public boolean saveData() {
        if (!shouldSubmitData()) {
            return false;
        }

        // Without a base schema the checkbox was never created, so override is stored as false.
        boolean isOverride = isOverrideInheritedPatterns_Checkbox != null && isOverrideInheritedPatterns_Checkbox.isChecked();
        schemaData.setOverrideInnerPatterns(isOverride);

        String innerSchemaKey = innerSchema_ComboBox.getValue();
        schemaData.setInnerSchemaGuidRawData(innerSchemaKey);

        return true;
    }

}
