/*
 * Builds, reads back, reorders and deletes custom field definitions (MetaDataDescription objects)
 * on admin wizard pages. createForm lays out the common inputs, then adds one InputGroup and its
 * type-specific inputs for every entry in customFieldConfigurations. The same input-name constants
 * are later used to read the posted form back. A new field goes through createMetaDataFromForm. An
 * edited field goes through unpackFormToMetaData, and both paths end in unpackExtraFieldMetaData,
 * which writes phase and modify-role settings according to the tab index. The ordering helpers
 * work on a list the caller supplies and renumber its sequence numbers in place; createActionForm
 * builds the per-field move and delete buttons.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Splitter;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataDescription.Type;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.ReviewCustomFieldProperties;
import com.welvitro.ccollab.datamodel.SelectCustomFieldProperties;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldBuilder;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldUtils;
import com.welvitro.ccollab.datamodel.customfields.VisiblePhasesManager;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.customfields.MandatoryPhasesSelector;
import com.welvitro.ccollab.html.customfields.ModifyRoleSelector;
import com.welvitro.ccollab.html.customfields.VisiblePhasesSelector;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.IInputValidator;
import com.welvitro.html.form.InputGroup;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputImage;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputRegex;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.html.form.MetaDataFormGenerator;
import com.welvitro.util.commons.ObjectUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract base for the custom-field admin pages. The wizard hooks it overrides return fixed
 * defaults: no icon, indented layout, the "admin-customfields" help token, a null controller from
 * doAdminPageLoad, and an empty print. The configuration classes are inner classes, so they use
 * this page's getEngine, getWizard, appendError and unpackExtraFieldMetaData.
 */
public abstract class AbstractCustomFieldsWizardPage extends AbstractAdminWizardPage {
    //~--- fields -------------------------------------------------------------

    public static final String    COMMAND_BUTTON_MOVE_UP                    = "moveUp";
    /**
     * These three names are set on the image inputs in createActionForm, so a posted button is
     * identified by them; renaming one changes the name the browser posts.
     */
    public static final String    COMMAND_BUTTON_MOVE_DOWN                  = "moveDown";
    public static final String    COMMAND_BUTTON_DELETE                     = "delete";
    public static final String    INPUT_LABEL_SELECTABLE_VALUES             = "Selectable Items";
    public static final String    INPUT_LABEL_DEFAULT                       = "Default Value";
    public static final String    INPUT_LABEL_DESCRIPTION                   = "Description";
    public static final String    INPUT_LABEL_MAXIMUM_LENGTH                = "Maximum Length";
    public static final String    INPUT_LABEL_MINIMUM_LENGTH                = "Minimum Length";
    public static final String    INPUT_LABEL_ID                            = "ID";
    public static final String    INPUT_LABEL_TYPE                          = "Type";
    public static final String    INPUT_LABEL_TITLE                         = "Title";
    public static final String    INPUT_LABEL_VALIDATOR                     = "Validator";
    /**
     * Passed to setEncodedSubtext, so the string is emitted as markup and its tags render. The
     * doubled backslashes are Java escapes, so the page shows single ones; for example, \\d+
     * appears as \d+.
     */
    public static final String    INPUT_LABEL_VALIDATOR_SUBTEXT             = "A <a href=\"https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> regular expression that validates the content of the field.<br>"
                                                                                + "Examples:<br>"
                                                                                + "- Positive integers: <b>\\d+</b><br>"
                                                                                + "- Any integer: <b>-?\\d+</b><br>"
                                                                                + "- American phone number: <b>\\d\\d\\d-\\d\\d\\d-\\d\\d\\d\\d</b><br>"
                                                                                + "- Bug Number of two letters followed by at least five digits: <b>[a-zA-Z]{2}\\d{5,}</b><br>";
    public static final String    INPUT_LABEL_ORDERING                      = "Display Ordering";
    /**
     * Shown under each select-type ordering dropdown through setEncodedSubtext.
     */
    public static final String    INPUT_LABEL_ORDERING_SUBTEXT              = "Indicates how values will be sorted when the custom field is displayed. 'None' means the items will be displayed in the same order as they are defined in the field.";
    /**
     * Every INPUT_NAME_ value is used in two places: as the name an input is added under, and as
     * the key later passed to getInputByName. Changing one constant changes both ends together.
     * Each field type gets its own names because all type groups sit in the same form at once.
     */
    public static final String    INPUT_NAME_BIGSTRING_DEFAULT              = "bigstring_default";
    public static final String    INPUT_NAME_BIGSTRING_MAX_LENGTH           = "bigstring_max_length";
    public static final String    INPUT_NAME_BIGSTRING_MIN_LENGTH           = "bigstring_min_length";
    public static final String    INPUT_NAME_DESCRIPTION                    = "description";
    /**
     * Names the hidden input that carries the field id, both in the edit form and in the action
     * form. In a blank new-field form its value is "-1".
     */
    public static final String    INPUT_NAME_FIELD_ID                       = "desciption_id";
    public static final String    INPUT_NAME_SELECT_ITEMS                   = "select_possible_values";
    public static final String    INPUT_NAME_TREE_SELECT_ITEMS              = "treeselect_possible_values";
    public static final String    INPUT_NAME_MULTISELECT_ITEMS              = "multiselect_possible_values";
    /**
     * Names a hidden input holding the description's sequence number when editing, or the text
     * "new" for a blank form.
     */
    public static final String    INPUT_NAME_SEQUENCE_NUMBER                = "sequence_number";
    public static final String    INPUT_NAME_STRING_DEFAULT                 = "string_default";
    public static final String    INPUT_NAME_STRING_MAX_LENGTH              = "string_max_length";
    public static final String    INPUT_NAME_STRING_MIN_LENGTH              = "string_min_length";
    public static final String    INPUT_NAME_SELECT_DEFAULT                 = "select_default";
    public static final String    INPUT_NAME_ID                             = "id";
    public static final String    INPUT_NAME_TITLE                          = "title";
    public static final String    INPUT_NAME_TYPE                           = "type";
    public static final String    INPUT_NAME_VALIDATOR                      = "validator";
    public static final String    INPUT_NAME_SELECT_ORDERING                = "select_ordering";
    public static final String    INPUT_NAME_TREE_SELECT_ORDERING           = "treeselect_ordering";
    public static final String    INPUT_NAME_MULTISELECT_ORDERING           = "multiselect_ordering";
    public static final String    COMMON_TUTORIAL_FOOTER_TEXT               = "<b>Click on the title-bar for any field to edit</b>, or create a new field using the form at the bottom of the page.";

    //~--- methods ------------------------------------------------------------

    protected void unpackExtraFieldMetaData(Form form, MetaDataDescription fieldDescription, int activeTabIndex) {
        switch (activeTabIndex) {
            case 0:
                setPhasePermissions(form, fieldDescription);
                break;

            case 1:
                setPhasePermissions(form, fieldDescription);
                setModifyRole(form, fieldDescription);
                break;

            case 2:
                break;
            case 3:
                setPhasePermissions(form, fieldDescription);
                setModifyRole(form, fieldDescription);
                break;
            default:
                break;
        }
    }

    /**
     * Unpacks the form into the field's "ReviewCustomFieldProperties" metadata object, then reads
     * the visible and mandatory phase selectors. VisiblePhasesManager expands the visible phase
     * bits, plus the apply-to-sub-phases flag, into a set of logical working phases. That set is
     * checked against the mandatory bits and the rework flag before anything is written.
     */
    private void setPhasePermissions(Form form, MetaDataDescription fieldDescription) {
        MetaDataObject metaObj = fieldDescription.getMetaData("ReviewCustomFieldProperties");
        MetaDataFormGenerator metaDataFormGenerator = new MetaDataFormGenerator(form);
        metaDataFormGenerator.unpackForm(metaObj);
        int selectedVisiblePhase = VisiblePhasesSelector.getSelectedPhaseBits(form);
        boolean isApplyForSubitems = VisiblePhasesSelector.isApplyToAllSubPhases(form);
        int selectedMandatoryPhase = MandatoryPhasesSelector.getSelectedPhaseBits(form);
        boolean isAllowToRework = MandatoryPhasesSelector.isAllowToRework(form);
        Set<Phase> visiblePhases = new VisiblePhasesManager(selectedVisiblePhase, isApplyForSubitems).getLogicalWorkingPhases();

        // When the combination is rejected, an error is appended and the method returns before any
        // setter runs, so the phase settings keep their previous values. The caller receives no
        // return value that signals this.
        if (!CustomFieldUtils.validateNewPhaseValues(visiblePhases, selectedMandatoryPhase, isAllowToRework)) {
            appendError(CustomFieldUtils.INVALID_SETTING_COMBINATION_MSG);
            return;
        }

        // The four setters are applied through a ReviewCustomFieldProperties built over the same
        // description, only after validation has passed.
        ReviewCustomFieldProperties fieldProps = new ReviewCustomFieldProperties(fieldDescription);
        fieldProps.setVisiblePhaseBits(selectedVisiblePhase);
        fieldProps.setVisibleApplyToSubItems(isApplyForSubitems);
        fieldProps.setMandatoryPhaseBits(selectedMandatoryPhase);
        fieldProps.setMandatoryAllowToReworkProperty(isAllowToRework);

    }

    /**
     * Uses the same unpack step as setPhasePermissions, then writes the single selected role
     * value. Unlike phase permissions, the role is not checked against any other setting.
     */
    private void setModifyRole(Form form, MetaDataDescription fieldDescription) {
        MetaDataObject metaObj = fieldDescription.getMetaData("ReviewCustomFieldProperties");
        MetaDataFormGenerator metaDataFormGenerator = new MetaDataFormGenerator(form);
        metaDataFormGenerator.unpackForm(metaObj);
        int selectedModifyRole = ModifyRoleSelector.getSelectedModifyRole(form);
        ReviewCustomFieldProperties fieldProps = new ReviewCustomFieldProperties(fieldDescription);
        fieldProps.setModifyRoleProperty(selectedModifyRole);

    }

    @Override public IconImage getIcon() {
        return null;
    }

    @Override protected boolean isIndent() {
        return true;
    }

    @Override public String getHelpContextToken() {
        return "admin-customfields";
    }

    @Override public void doInit() {
        super.doInit();
    }

    @Override protected Controller doAdminPageLoad(boolean fillFormSuccessful)
        throws CollabAdminChangeException {
        return null;
    }

    @Override protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
    }

    /**
     * Deletes a custom field description by marking it inactive
     *
     * @param id the id of the custom field to be deleted
     * @param descriptions the descriptions to search
     * @return true if the form buttons should reload the page after the event completes
     */
    public boolean deleteField(String id, List<MetaDataDescription> descriptions) {
        MetaDataDescription metaData = getMetaData(id, descriptions);
        metaData.makeInactive();

        return true;
    }

    /**
     * Sets each description's sequence number to its current list index, so the list order becomes
     * the stored order. Every element is written, including unchanged ones. For example, [A, B, C]
     * gives A=0, B=1, C=2.
     */
    public void resequenceDescriptions(List<MetaDataDescription> descriptions) {
        for (int i = 0; i < descriptions.size(); ++i) {
            descriptions.get(i).setSequenceNumber(i);
        }
    }

    /**
     * Compares each id's string form with the posted id and returns the first matching index, or
     * -1 when none matches. getMetaData does the same search but returns the description itself,
     * or null.
     */
    private int indexOfDescription(String id, List<MetaDataDescription> descriptions) {
        for (int i = 0; i < descriptions.size(); ++i) {
            if (descriptions.get(i).getId().toString().equals(id)) {
                return i;
            }
        }

        return -1;
    }

    protected MetaDataDescription getMetaData(String id, List<MetaDataDescription> descriptions) {
        for (MetaDataDescription description : descriptions) {
            if (description.getId().toString().equals(id)) {
                return description;
            }
        }

        return null;
    }

    /**
     * Example: with the list [A, B, C] and B's id, the index is 1, so B is swapped with index 0,
     * giving [B, A, C], and the list is renumbered 0, 1, 2. Index 0 (already first) and -1
     * (unknown id) leave the list untouched. The method always returns true, which tells the
     * caller to reload the page.
     */
    protected boolean moveUp(String id, List<MetaDataDescription> descriptions) {
        int index = indexOfDescription(id, descriptions);

        if (index > 0) {
            swap(descriptions, index, index - 1);
            resequenceDescriptions(descriptions);
        }

        return true;
    }

    /**
     * Swaps two entries in place with set, so the caller's list must allow set.
     */
    private void swap(List<MetaDataDescription> ds, int i1, int i2) {
        MetaDataDescription d = ds.get(i1);
        ds.set(i1, ds.get(i2));
        ds.set(i2, d);
    }

    /**
     * A move happens only when the id was found and is not the last entry. With a list of size 3,
     * index 2 fails the second test and index -1 fails the first, so neither changes the list or
     * the sequence numbers.
     */
    protected boolean moveDown(String id, List<MetaDataDescription> descriptions) {
        int index = indexOfDescription(id, descriptions);

        if ((index >= 0) && (index < (descriptions.size() - 1))) {
            swap(descriptions, index, index + 1);
            resequenceDescriptions(descriptions);
        }

        return true;
    }

    /**
     * Creates a new Custom Field description based on the form at the bottom of a listing
     *
     * @return true if the form buttons should reload the page after the event completes
     */
    protected boolean createMetaDataFromForm(Form form, int index) {
        // When the form has no type input, typeInput is null and the blank check below is skipped.
        InputSelect<?> typeInput = (InputSelect<?>) form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_TYPE);
        // With no type picked, an error is appended and false is returned.
        if ((typeInput != null) && StringUtils.isBlank(typeInput.getValue())) {
            appendError("Please select a type for the new field.");
            return false;
        }
        // The configuration is chosen by the posted type. Its returned description is not kept
        // here, and true is returned so the page reloads.
        getCustomFieldConfiguration(typeInput).createMetaDataFromForm(form, index);
        return true;
    }
    
    /**
     * Get the form for editing the custom field
     * @param index the index of the tab editing the custom field
     * @param description the custom field to edit
     * @param populatePhasePermissions true if phase permissions should be added
     * @param populateModifyRole true if modify role should be added
     * @return the edit form
     */
    protected Form createForm(int index, MetaDataDescription description, boolean populatePhasePermissions, boolean populateModifyRole) {
        Form form = new Form();

        // ID
        if (description != null) {
            InputText idField = new InputText();
            idField.setName(AbstractCustomFieldsWizardPage.INPUT_NAME_ID);
            idField.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_ID);
            idField.setDefaultValue(description.getId().toString());
            idField.setReadOnly(true);
            form.addInput(idField);
        }

        // type
        InputSelect<DropDownItem> typeSelect = new InputSelect<>();
        typeSelect.setName(AbstractCustomFieldsWizardPage.INPUT_NAME_TYPE);
        typeSelect.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_TYPE);
        // The null item comes first, so a new field starts with no type chosen; that empty value
        // is what createMetaDataFromForm rejects. Each item's value is the Type name, which
        // getCustomFieldConfiguration later turns back into a Type with Type.valueOf.
        typeSelect.setIncludeNullItem(true);
        for (AbstractCustomFieldConfiguration<?> config : customFieldConfigurations) {
            // tree select is not offered on tab 3
            if (index == 3 && config instanceof CustomFieldConfigurationTreeSelect) {
                continue;
            }
            typeSelect.addItem(new DropDownItem(config.getType().name(), config.getLabel()));
        }

        // The change handler calls the page script updateFormVisibility with the select element
        // itself.
        typeSelect.setOnChange("updateFormVisibility( this ); ");

        if (description != null) {
            // An existing field's type is shown read-only. Its default is the Type name, so it
            // matches the item values added above.
            typeSelect.setReadOnly(true);
            typeSelect.setDefaultValue(description.getType().name());
        }

        form.addInput(typeSelect);

        // title
        InputText titleInput = new InputText();
        titleInput.setName(AbstractCustomFieldsWizardPage.INPUT_NAME_TITLE);
        titleInput.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_TITLE);
        // The title must be 1 to 255 characters long.
        titleInput.setMaxLength(255);
        titleInput.setMinLength(1);

        if (description != null) {

            // Load the title in case we're editing.
            titleInput.setDefaultValue(description.getTitle());
        }

        form.addInput(titleInput);

        // description
        InputTextArea descriptionInput = new InputTextArea();
        descriptionInput.setName(AbstractCustomFieldsWizardPage.INPUT_NAME_DESCRIPTION);
        descriptionInput.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_DESCRIPTION);
        descriptionInput.setMaxLength(255);

        if (description != null) {
            descriptionInput.setDefaultValue(description.getDescription());
        }

        form.addInput(descriptionInput);

        // One properties view is built and shared by all three populate methods. For a new field
        // it is null, so each selector keeps its own initial state.
        ReviewCustomFieldProperties reviewCustomFieldProp = description != null ? new ReviewCustomFieldProperties(
                    description)
                                                            : null;

        // visible for phase, phase modifiers
        if (populatePhasePermissions) {
            populateVisiblePhases(form, reviewCustomFieldProp);
            populateMandatoryPhases(form, reviewCustomFieldProp);
        }

        // Modify permission, user-modify
        if (populateModifyRole) {
            populateModifyPermission(form, reviewCustomFieldProp);
        }

        // type-specific inputs
		for (AbstractCustomFieldConfiguration<?> config : customFieldConfigurations) {
			// Every configuration adds its group and inputs, whatever the field's type. Only the
			// group whose type equals the edited description's type is shown; for a new field
			// every group starts hidden. Each group is named after its Type, which is the name
			// createInputGroup looks it up by.
			final boolean shown;
			if (description != null) {
				shown = description.getType() == config.getType();
			} else {
				shown = false;
			}
			final InputGroup inputGroup = new InputGroup(config.getType().name(),
					shown);
			form.addInput(inputGroup);
			config.createForm(form, description, shown);
		}

        // sequence number, ID
        if (description != null) {
            // Edit forms carry the real sequence number and id. New-field forms carry "new" and
            // "-1".
            form.addInput(new InputHidden(AbstractCustomFieldsWizardPage.INPUT_NAME_SEQUENCE_NUMBER,
                                          Integer.toString(description.getSequenceNumber())));
            form.addInput(
                new InputHidden(AbstractCustomFieldsWizardPage.INPUT_NAME_FIELD_ID, description.getId().toString()));
        } else {
            form.addInput(new InputHidden(AbstractCustomFieldsWizardPage.INPUT_NAME_SEQUENCE_NUMBER, "new"));
            form.addInput(new InputHidden(AbstractCustomFieldsWizardPage.INPUT_NAME_FIELD_ID, "-1"));
        }

        return form;
    }

    /**
     * Get the form with the move up, move down and delete buttons for a custom field
     * @param description the custom field
     * @param first true if the field is the first one, disabling move up
     * @param last true if the field is the last one, disabling move down
     * @return the action form
     */
    protected Form createActionForm(MetaDataDescription description, boolean first, boolean last) {
        Form result = new Form();
        result.setHasRevert(false);
        result.setHasSubmit(false);

        InputHidden idInput = new InputHidden(AbstractCustomFieldsWizardPage.INPUT_NAME_FIELD_ID, description.getId().toString());
        result.addInput(idInput);

        // The context path is prefixed so the image URLs resolve from the web application's root.
        String applicationBase = CollabReusable.getContextPath();

        // move up
        InputImage upInput = new InputImage(applicationBase + "/i/nav_up_green.png", "i/nav_up_grey.png");
        upInput.setName(AbstractCustomFieldsWizardPage.COMMAND_BUTTON_MOVE_UP);
        if (first) {
            upInput.setReadOnly(true);
        }
        result.addInput(upInput);

        // move down
        InputImage downInput = new InputImage(applicationBase + "/i/nav_down_green.png", "i/nav_down_grey.png");
        downInput.setName(AbstractCustomFieldsWizardPage.COMMAND_BUTTON_MOVE_DOWN);
        if (last) {
            downInput.setReadOnly(true);
        }
        result.addInput(downInput);

        // delete
        InputImage deleteInput = new InputImage(applicationBase + "/i/delete.png");
        deleteInput.setName(AbstractCustomFieldsWizardPage.COMMAND_BUTTON_DELETE);
        // The browser's confirm returns false when the user cancels, and an onclick handler that
        // returns false stops the click, so no delete is posted.
        deleteInput.setOnClick("return confirm( 'Are you sure you want to delete this field?' );");
        result.addInput(deleteInput);

        return result;
    }

    /**
     * There is one configuration per MetaDataDescription.Type. Each builds its type's inputs in
     * createForm, turns a posted form into a new description in createMetaDataFromForm, and
     * updates an existing one through unpackFormToMetaData. T is the Java type of the field's
     * stored value; it is used only in the cast inside unpackFormDefaultValue.
     */
    protected abstract class AbstractCustomFieldConfiguration<T> {

        abstract Type getType();

        /**
         * The dropdown label comes from the Type itself, so every configuration of the same type
         * shares one label.
         */
        String getLabel() {
            return getType().getLabel();
        }

        /**
         * Creates the MetaDataDescription using the input parameters
         * Called when creating a new custom field
         * @param form the form
         * @param index the index identifying which tab created the new custom field
         * @return the MetaDataDescription
         */
        abstract MetaDataDescription createMetaDataFromForm(Form form, int index);

        //the description should be set on the form
        abstract void createForm(Form form, MetaDataDescription description, boolean shown);

        /**
         * used exclusively by unpackFormToMetaData
         *
         * @param form The form
         */
        protected abstract boolean unpackFormToMetaDataSpecial(Form form, MetaDataDescription description);

        /**
         * Reads the value of the given key as a display string
         */
        protected abstract String getValueAsString(MetaDataObject obj, String key);

        // You SHOULD NOT need to override anything below this line.
        protected final InputGroup createInputGroup(Form form, String fieldType) {
            // Finds the group that createForm added under this configuration's Type name, and
            // shows it only when fieldType names that same type. For example, the string
            // configuration given "STRING" shows its group, and given "SELECTION" hides it.
            String field = getType().name();
            InputGroup group = (InputGroup) form.getInputByName(field);
            group.setShown(field.equals(fieldType));
            return group;
        }

        /**
         * Copies the title and the description text only when they differ from the posted values,
         * then lets the subclass handle its own inputs. It returns true if any of those changed.
         * The phase and role settings written by unpackExtraFieldMetaData at the end do not affect
         * the returned value.
         */
        final boolean unpackFormToMetaData(Form form, MetaDataDescription description, int activeTabIndex) {
            boolean needsUpdate = false;
            if (!description.getTitle().equals(form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_TITLE)
                                                   .getValue())) {
                description.setTitle(form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_TITLE).getValue());
                needsUpdate = true;
            }

            if (!description.getDescription().equals(
                        form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_DESCRIPTION).getValue())) {
                description.setDescription(
                    form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_DESCRIPTION).getValue());
                needsUpdate = true;
            }

            if (unpackFormToMetaDataSpecial(form, description)) {
                needsUpdate = true;
            }

            //Handle everything not covered above but dependent upon metaDataDescription
            unpackExtraFieldMetaData(form, description, activeTabIndex);

            return needsUpdate;
        }

        /**
         * A convienience for unpackFormToMetaData
         *
         * @param inputNameTypeDefault the form element where the default is stored
         * @return true if the default value was changed or rejected as invalid, otherwise false
         */
        protected final boolean unpackFormDefaultValue(Form form, MetaDataDescription description,
                                                       String inputNameTypeDefault) {
            // A form without the named default input leaves everything as it is and reports no
            // change.
            InputText defaultInput = (InputText) form.getInputByName(inputNameTypeDefault);
            if (defaultInput == null) {
                return false;
            }

            // Get the proposed value and set it in a disposable metaDataObject.
            String defaultValue = defaultInput.getValue();
            // The posted text is converted into a value for this field's type, while a throwaway
            // MetaDataObject built over just this one field supplies the current default for
            // comparison.
            Object proposedDefault = CustomFieldUtils.getValueFromString(defaultValue, description);
            MetaDataObject defaultMetaData =
                MetaDataObject.createFromFields(getEngine(), Collections.singletonList(description), null);

            // If the data has changed, store it in the metaDataObject
            T currentDefault = (T) defaultMetaData.getObject(description.getTitle());

            // Make sure the proposed value is a valid value (either blank or a valid item chosen by title)
            if (StringUtils.isNotBlank(defaultValue) && !CustomFieldUtils.isValidDefaultDisplayName(description,
                                                                                                    defaultValue)) {
                form.registerValidationError(getWizard(), defaultInput,
                                             String.format(CustomFieldUtils.INVALID_DEFAULT_VALUE_MSG, defaultValue,
                                                           description.getTitle()));

                //Absent a valid value, unset the current default
                defaultMetaData.unset(description.getTitle());

                return true;
            } else if (!ObjectUtils.equals(currentDefault, proposedDefault)) {
                if (proposedDefault == null) {
                    defaultMetaData.unset(description.getTitle());
                } else if (description.isPerUser()) {
                    defaultMetaData.setPerUserObject(description.getTitle(), proposedDefault, null);
                } else {
                    defaultMetaData.setObject(description.getTitle(), proposedDefault);
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Configuration for single-line text fields. The value is read as a plain string through
     * getObjectAsString.
     */
    protected class CustomFieldConfigurationString extends AbstractCustomFieldConfiguration<String> {

        protected CustomFieldConfigurationString() {
            super();
        }

        Type getType() {
            return Type.STRING;
        }

        @Override protected String getValueAsString(MetaDataObject obj, String key) {
            return obj.getObjectAsString(key);
        }

        /**
         * Minimum, maximum, validator and default are each compared with the stored value and
         * written only when they differ; needsUpdate becomes true if any of them changed.
         */
        protected boolean unpackFormToMetaDataSpecial(Form form, MetaDataDescription description) {
            boolean needsUpdate = false;

            // min length.
            InputInteger minLengthInput =
                (InputInteger) form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_STRING_MIN_LENGTH);
            // getIntValue is called with the current minimum as its argument. When the result
            // equals that minimum, the description is left alone; the maximum below works the same
            // way.
            if (description.getMinimum() != minLengthInput.getIntValue(description.getMinimum())) {
                description.setMinimum(minLengthInput.getIntValue(description.getMinimum()));
                needsUpdate = true;
            }

            // max length.
            InputInteger maxLengthInput =
                (InputInteger) form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_STRING_MAX_LENGTH);
            if (description.getMaximum() != maxLengthInput.getIntValue(description.getMaximum())) {
                description.setMaximum(maxLengthInput.getIntValue(description.getMaximum()));
                needsUpdate = true;
            }

            // validator.
            InputRegex validatorInput =
                (InputRegex) form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_VALIDATOR);
            // A null validator value never overwrites the stored validator text.
            if ((validatorInput.getValue() != null)
                    && !description.getValidatorText().equals(validatorInput.getValue())) {
                description.setValidatorText(validatorInput.getValue());
                needsUpdate = true;
            }

            // default value..
            if (unpackFormDefaultValue(form, description, AbstractCustomFieldsWizardPage.INPUT_NAME_STRING_DEFAULT)) {
                needsUpdate = true;
            }

            return needsUpdate;
        }

        /**
         * Min and max are read with getIntValue(0). The sequence number is one past the highest
         * already used on this tab: if the current maximum is 4, the new field gets 5. Extras and
         * the default are applied after build, because both need the built description. The
         * default's change flag is ignored, since the field is new.
         */
        MetaDataDescription createMetaDataFromForm(Form form, int activeTabIndex) {
            // title and description
            String title = form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_TITLE).getValue();
            String description = form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_DESCRIPTION).getValue();

            // type-specific stuff
            int minLength = ((InputInteger) form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_STRING_MIN_LENGTH)).getIntValue(0);
            int maxLength = ((InputInteger) form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_STRING_MAX_LENGTH)).getIntValue(0);
            String validatorRegex = ((InputRegex) form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_VALIDATOR)).getValue();

            MetaDataDescription metaData
                = CustomFieldUtils.getBuilder(title, CustomFieldBuilder.Type.STRING, activeTabIndex)
                                                                         .setDescription(description)
                                                                         .setSequence(CustomFieldUtils
                                                                            .getMaxSequenceNumber(getEngine(), activeTabIndex) + 1)
                                                                         .setMin(minLength)
                                                                         .setMax(maxLength)
                                                                         .setValidator(validatorRegex)
                                                                         .build(getEngine());

            unpackExtraFieldMetaData(form, metaData, activeTabIndex);
            unpackFormDefaultValue(form, metaData, INPUT_NAME_STRING_DEFAULT);

            return metaData;
        }

        /**
         * For an existing field, the current default is read through a one-field MetaDataObject.
         * Per-user fields use the getObjectAsString variant with a null first argument.
         * StringUtils.substring keeps at most the input's maximum length, so a longer stored
         * default is shown cut down.
         */
        void createForm(Form form, MetaDataDescription description, boolean shown) {
			// default value
			InputText defaultText = new InputText();
			defaultText.setName(AbstractCustomFieldsWizardPage.INPUT_NAME_STRING_DEFAULT);
			defaultText.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_DEFAULT);
			defaultText
					.setMinLength(0);
			defaultText
					.setMaxLength(Type.STRING.getLargestMaximum());
			if (description != null) {
				final MetaDataObject metaData = MetaDataObject.createFromFields(
						getEngine(), Collections.singletonList(description),
						null);
				final String fieldName = description.getTitle();
                String currentDefault;
				if (description.isPerUser()) {
					currentDefault = metaData.getObjectAsString(
							null, fieldName);
				} else {
					currentDefault = metaData.getObjectAsString(fieldName);
				}
				if (currentDefault != null) {
					defaultText.setDefaultValue(StringUtils.substring(
							currentDefault, 0, defaultText.getMaxLength()));
				}
			}
			form.addInput(defaultText);

			// min length
			InputInteger minLength = new InputInteger();
			minLength.setName(AbstractCustomFieldsWizardPage.INPUT_NAME_STRING_MIN_LENGTH);
			minLength
					.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_MINIMUM_LENGTH);
			minLength
					.setMinValue(Type.STRING.getSmallestMinimum());
			minLength
					.setMaxValue(Type.STRING.getLargestMaximum());

			// The stored min and max are shown only when the edited field really is a STRING.
			// Because createForm runs every configuration for every field, a SELECTION field being
			// edited still gets these inputs, filled with the STRING type's own bounds.
			if ((description != null)
					&& (Type.STRING == description.getType())) {
				minLength.setDefaultValue(description.getMinimum());
			} else {
				minLength
						.setDefaultValue(Type.STRING.getSmallestMinimum());
			}

			form.addInput(minLength);

			// max length
			InputInteger maxLength = new InputInteger();
			maxLength.setName(AbstractCustomFieldsWizardPage.INPUT_NAME_STRING_MAX_LENGTH);
			maxLength
					.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_MAXIMUM_LENGTH);
			maxLength
					.setMinValue(Type.STRING.getSmallestMinimum());
			maxLength
					.setMaxValue(Type.STRING.getLargestMaximum());
			maxLength.setEncodedSubtext("Max: "
					+ Type.STRING.getLargestMaximum());

			if ((description != null)
					&& (Type.STRING == description.getType())) {
				maxLength.setDefaultValue(description.getMaximum());
			} else {
				maxLength
						.setDefaultValue(Type.STRING.getLargestMaximum());
			}

			form.addInput(maxLength);

			// validator
			InputText validatorInput = new InputRegex();
			validatorInput
					.setName(AbstractCustomFieldsWizardPage.INPUT_NAME_VALIDATOR);
			validatorInput
					.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_VALIDATOR);
			validatorInput
					.setEncodedSubtext(AbstractCustomFieldsWizardPage.INPUT_LABEL_VALIDATOR_SUBTEXT);
			validatorInput
					.setMaxLength(255);
			validatorInput.setMinLength(0);

			if (description != null) {
				validatorInput.setDefaultValue(description.getValidatorText());
			}

			form.addInput(validatorInput);
		}
    }

    /**
     * Configuration for multi-line text fields. It reuses getValueAsString from the string
     * configuration and replaces everything else, using the BIGSTRING input names and no validator
     * input.
     */
    protected class CustomFieldConfigurationStringBig extends CustomFieldConfigurationString {

        protected CustomFieldConfigurationStringBig() {
            super();
        }

        @Override
        Type getType() {
            return Type.STRINGBIG;
        }

        @Override
        protected boolean unpackFormToMetaDataSpecial(Form form, MetaDataDescription description) {
            boolean needsUpdate = false;
            InputInteger minLengthInput;
            InputInteger maxLengthInput;

            // min length
            minLengthInput =
                (InputInteger) form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_BIGSTRING_MIN_LENGTH);
            if (description.getMinimum() != minLengthInput.getIntValue(description.getMinimum())) {
                description.setMinimum(minLengthInput.getIntValue(description.getMinimum()));
                needsUpdate = true;
            }

            // max length
            maxLengthInput =
                (InputInteger) form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_BIGSTRING_MAX_LENGTH);
            if (description.getMaximum() != maxLengthInput.getIntValue(description.getMaximum())) {
                description.setMaximum(maxLengthInput.getIntValue(description.getMaximum()));
                needsUpdate = true;
            }

            // default value
            if (unpackFormDefaultValue(form, description, AbstractCustomFieldsWizardPage.INPUT_NAME_BIGSTRING_DEFAULT)) {
                needsUpdate = true;
            }

            return needsUpdate;
        }

        /**
         * Builds a BIG_STRING description with the same sequence rule as the string configuration
         * (highest on the tab plus one), but without a validator.
         */
        MetaDataDescription createMetaDataFromForm(Form form, int activeTabIndex) {
            // title and description
            String title = form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_TITLE).getValue();
            String description = form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_DESCRIPTION).getValue();

            // type-specific stuff
            int minLength =
                ((InputInteger) form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_BIGSTRING_MIN_LENGTH))
                    .getIntValue(0);
            int maxLength =
                ((InputInteger) form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_BIGSTRING_MAX_LENGTH))
                    .getIntValue(0);
            MetaDataDescription metaData =
                CustomFieldUtils.getBuilder(title, CustomFieldBuilder.Type.BIG_STRING, activeTabIndex)
                                                                          .setDescription(description)
                                                                          .setSequence(CustomFieldUtils
                                                                              .getMaxSequenceNumber(getEngine(), activeTabIndex) + 1)
                                                                          .setMin(minLength)
                                                                          .setMax(maxLength)
                                                                          .build(getEngine());

            unpackExtraFieldMetaData(form, metaData, activeTabIndex);
            unpackFormDefaultValue(form, metaData, INPUT_NAME_BIGSTRING_DEFAULT);

            return metaData;
        }

        /**
         * The default is shown in a text area capped at the STRINGBIG largest maximum. Unlike the
         * string configuration, the stored default is set here without truncation.
         */
        void createForm(Form form, MetaDataDescription description, boolean shown) {
			InputTextArea defaultText = new InputTextArea();
			defaultText
					.setName(AbstractCustomFieldsWizardPage.INPUT_NAME_BIGSTRING_DEFAULT);
			defaultText
					.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_DEFAULT);
			defaultText
					.setMinLength(0);
			defaultText
					.setMaxLength(Type.STRINGBIG.getLargestMaximum());
			if (description != null) {
				final MetaDataObject metaData = MetaDataObject.createFromFields(
						getEngine(), Collections.singletonList(description),
						null);
                String currentDefault;
				if (description.isPerUser()) {
					currentDefault = metaData.getObjectAsString(
							null, description.getTitle());
				} else {
					currentDefault = metaData
							.getObjectAsString(description.getTitle());
				}
				if (currentDefault != null) {
					defaultText.setDefaultValue(currentDefault);
				}
			}
			form.addInput(defaultText);

            InputInteger minLength;
            InputInteger maxLength;

            // min length
            minLength = new InputInteger();
            minLength.setName(AbstractCustomFieldsWizardPage.INPUT_NAME_BIGSTRING_MIN_LENGTH);
            minLength.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_MINIMUM_LENGTH);
            minLength.setMinValue(Type.STRINGBIG.getSmallestMinimum());
            minLength.setMaxValue(Type.STRINGBIG.getLargestMaximum());

            if ((description != null) && (Type.STRINGBIG == description.getType())) {
                minLength.setDefaultValue(description.getMinimum());
            } else {
                minLength.setDefaultValue(Type.STRINGBIG.getSmallestMinimum());
            }

            form.addInput(minLength);

            // max length
            maxLength = new InputInteger();
            maxLength.setName(AbstractCustomFieldsWizardPage.INPUT_NAME_BIGSTRING_MAX_LENGTH);
            maxLength.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_MAXIMUM_LENGTH);
            maxLength.setMinValue(Type.STRINGBIG.getSmallestMinimum());
            maxLength.setMaxValue(Type.STRINGBIG.getLargestMaximum());
            maxLength.setEncodedSubtext("Max: " + Type.STRINGBIG.getLargestMaximum());

            if ((description != null) && (Type.STRINGBIG == description.getType())) {
                maxLength.setDefaultValue(description.getMaximum());
            } else {
                maxLength.setDefaultValue(Type.STRINGBIG.getLargestMaximum());
            }

            form.addInput(maxLength);
        }
    }

    /**
     * Wraps configuration for the different types of input that correspond to MetaDataDescription.Type.SELECTION,
     * MetaDataDescription.Type.TREE_SELECTION and MetaDataDescription.Type.MULTI_SELECTION
     *
     * @param <T> {@code Integer} or {@code Set<Integer>}, depending on whether single- or multi-select
     */
    protected abstract class AbstractCustomFieldConfigurationSelect<T> extends AbstractCustomFieldConfiguration<T> {
        /**
         * Upper length limit for the selectable-items text area.
         */
        private static final int INPUT_TEXT_AREA_MAX_LENGTH = 102400;

        protected abstract String getSelectItemsInputName();

        protected abstract String getOrderingInputName();

        protected abstract MetaDataDescription createSelectValue(Engine engine,
                                                                 String titles, String description, int seq, int index);

        /**
         * used exclusively by unpackFormToMetaData
         *
         * @param form The form
         */
        protected boolean unpackFormToMetaDataSpecial(Form form, MetaDataDescription description) {
            boolean needsUpdate = false;

            // select items
            InputTextArea selectionInput = (InputTextArea) form.getInputByName(getSelectItemsInputName());
            String selectionText = selectionInput.getValue();
            String[] dropDownTitles = StringUtils.splitPreserveAllTokens(selectionText, '\n');
            needsUpdate = MetaDataUtilities.recomputeDropDownItems(dropDownTitles, description);

            InputSelect<IDropDownItem> orderingInput = (InputSelect<IDropDownItem>) form
                    .getInputByName(getOrderingInputName());

            SelectCustomFieldProperties selectProperties = new SelectCustomFieldProperties(description);
            if (!selectProperties.getOrderingOption().getValue().equals(orderingInput.getValue())) {
                selectProperties.setOrdering(orderingInput.getValue());
                needsUpdate = true;
            }

            return needsUpdate;
        }

        /**
         * The field is built first, so items can be attached to it. Each non-blank trimmed line
         * becomes an item with an empty value, and its sequence number is its line position plus
         * one. Blank lines therefore leave gaps: "Low\n\nHigh" gives Low=1 and High=3. The
         * ordering and tab extras are applied last.
         */
        MetaDataDescription createMetaDataFromForm(Form form, int activeTabIndex) {
            String title = form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_TITLE).getValue();
            String description = form.getInputByName(AbstractCustomFieldsWizardPage.INPUT_NAME_DESCRIPTION).getValue();
            String orderingType = form.getInputByName(getOrderingInputName()).getValue();

            MetaDataDescription field =
                createSelectValue(getEngine(), title, description, CustomFieldUtils.getMaxSequenceNumber(getEngine(),
                                                                                                         activeTabIndex) + 1,
                                  activeTabIndex);

            final String[] selections = getSelectionLines(form);
            String value = "";

            for (int i = 0; i < selections.length; i++) {
                final String selection = selections[i];
                final int sequenceNumber = i + 1;

                // just skip blank lines
                if (selection.length() > 0) {
                    getEngine().metaDataSelectItemCreate(field, selection, value, sequenceNumber);
                }
            }

            SelectCustomFieldProperties selectProperties = new SelectCustomFieldProperties(field);
            selectProperties.setOrdering(orderingType);

            unpackExtraFieldMetaData(form, field, activeTabIndex);

            return field;
        }

        /**
         * Same split as in unpackFormToMetaDataSpecial, but each line is trimmed, so " Low "
         * becomes "Low" and a whitespace-only line becomes "", which createMetaDataFromForm skips.
         */
        protected final String[] getSelectionLines(Form form) {
            InputTextArea selectionInput = (InputTextArea) form.getInputByName(getSelectItemsInputName());
            String selectionText = selectionInput.getValue();
            String[] selections = StringUtils.splitPreserveAllTokens(selectionText, '\n');

            for (int i = 0; i < selections.length; i++) {
                selections[i] = selections[i].trim();
            }
            return selections;
        }

        protected AbstractCustomFieldConfigurationSelect() {
            super();
        }

        //the description should be set on the form
        void createForm(Form form, MetaDataDescription description, boolean shown) {
            String defaultValue;
            IDropDownItem selectedOrdering = null;
            if (shown && (description != null)) {
                defaultValue = MetaDataUtilities.convertDropdownsToString(description);

                SelectCustomFieldProperties selectProperties = new SelectCustomFieldProperties(description);
                selectedOrdering = selectProperties.getOrderingOption();
            } else {
                defaultValue = "";
            }

            InputTextArea possibleValues = new InputTextArea();
            possibleValues.setName(getSelectItemsInputName());
            possibleValues.setTitle(INPUT_LABEL_SELECTABLE_VALUES);
            possibleValues.setNumRows(10);
            possibleValues.setMaxLength(INPUT_TEXT_AREA_MAX_LENGTH);
            possibleValues.setDefaultValue(defaultValue);
            possibleValues.setTrimInput(false);
            form.addInput(possibleValues);

            final InputSelect<IDropDownItem> orderingOptions = new InputSelect<>();
            orderingOptions.setName(getOrderingInputName());
            orderingOptions.setTitle(AbstractCustomFieldsWizardPage.INPUT_LABEL_ORDERING);
            orderingOptions.setEncodedSubtext(INPUT_LABEL_ORDERING_SUBTEXT);
            orderingOptions.addItems(SelectCustomFieldProperties.getOrderingOptions());
            if (selectedOrdering != null) {
                orderingOptions.setValue(selectedOrdering);
            }
            form.addInput(orderingOptions);
        }
    }

    /**
     * Single-choice select with a default value. T is Integer.
     */
    protected class CustomFieldConfigurationSelect extends AbstractCustomFieldConfigurationSelect<Integer> {

        protected CustomFieldConfigurationSelect() {
            super();
        }

        Type getType() {
            return Type.SELECTION;
        }

        /**
         * For a SELECTION field, returns the selected item's display name (per-user fields use the
         * lookup with a null first argument), or "" when nothing is selected. Other field types
         * fall back to their plain string form.
         */
        @Override protected String getValueAsString(MetaDataObject obj, String key) {
            final MetaDataDescription field = obj.getField(key);
            if (field.getType() == Type.SELECTION) {
                final IDropDownItem item;
                if (field.isPerUser()) {
                    item = obj.getSelectItem(null, key);
                } else {
                    item = obj.getSelectItem(key);
                }
                if (item == null) {
                    return "";
                } else {
                    return item.getDisplayName();
                }
            } else {
                return obj.getObjectAsString(key);
            }
        }

        /**
         * Adds default-value handling on top of the items and ordering that the base class
         * handles.
         */
        @Override
        protected boolean unpackFormToMetaDataSpecial(Form form, MetaDataDescription description) {
            boolean needsUpdate = super.unpackFormToMetaDataSpecial(form, description);

            // default value
            if (unpackFormDefaultValue(form, description, INPUT_NAME_SELECT_DEFAULT)) {
                needsUpdate = true;
            }

            return needsUpdate;
        }

        /**
         * The default is applied only after super has created the field and its items; the
         * display-name check in unpackFormDefaultValue validates the text against this field.
         */
        MetaDataDescription createMetaDataFromForm(Form form, int activeTabIndex) {
            MetaDataDescription field = super.createMetaDataFromForm(form, activeTabIndex);
            unpackFormDefaultValue(form, field, INPUT_NAME_SELECT_DEFAULT);

            return field;
        }

        //the description should be set on the form
        void createForm(Form form, MetaDataDescription description, boolean shown) {
            super.createForm(form, description, shown);

            // default value
            InputText defaultText = new InputText();
            defaultText.setName(INPUT_NAME_SELECT_DEFAULT);
            defaultText.setTitle(INPUT_LABEL_DEFAULT);
            defaultText.setMinLength(0);
            defaultText.setMaxLength(255);

            if (description != null) {
                final MetaDataObject defaultValues =
                    MetaDataObject.createFromFields(getEngine(), Collections.singletonList(description), null);
                final String currentDefault = getValueAsString(defaultValues, description.getTitle());

                if (currentDefault != null) {
                    defaultText.setDefaultValue(StringUtils.substring(currentDefault, 0, defaultText.getMaxLength()));
                }
            }

            form.addInput(defaultText);
        }

        @Override protected String getSelectItemsInputName() {
            return INPUT_NAME_SELECT_ITEMS;
        }

        @Override protected String getOrderingInputName() {
            return INPUT_NAME_SELECT_ORDERING;
        }

        @Override protected MetaDataDescription createSelectValue(Engine engine,
                                                                  String title, String description, int seq,
                                                                  int index) {
            return CustomFieldUtils.getBuilder(title, CustomFieldBuilder.Type.SELECTION, index)
                                                                              .setDescription(description)
                                                                              .setSequence(seq)
                                                                              .build(engine);
        }
    }

    /**
     * Tree select: it has no default-value input, and it adds validators that keep the
     * '|'-separated part counts consistent.
     */
    protected class CustomFieldConfigurationTreeSelect extends AbstractCustomFieldConfigurationSelect<Integer> {

        protected CustomFieldConfigurationTreeSelect() {
            super();
        }

        @Override protected String getSelectItemsInputName() {
            return INPUT_NAME_TREE_SELECT_ITEMS;
        }

        @Override protected String getOrderingInputName() {
            return INPUT_NAME_TREE_SELECT_ORDERING;
        }

        @Override protected MetaDataDescription createSelectValue(Engine engine,
                                                                  String title,
                                                                  String description,
                                                                  int seq,
                                                                  int index) {
            return CustomFieldUtils.getBuilder(title, CustomFieldBuilder.Type.TREE_SELECTION, index)
                                                                                    .setDescription(description)
                                                                                    .setSequence(seq)
                                                                                    .build(engine);
        }

        /**
         * The items validator counts '|' in the title: the posted title for a new field, or the
         * stored title when editing. Every non-empty line must contain the same count. With the
         * title "Area|Component" (one '|'), "Core|Parser" passes, and "Core" returns "Core has
         * wrong number of parts in value, should be 2 parts". Returning null means the input is
         * valid.
         */
        @Override void createForm(final Form form, final MetaDataDescription description, final boolean shown) {
            super.createForm(form, description, shown);
            final InputTextArea selectables = (InputTextArea) form.getInputByName(getSelectItemsInputName());
            selectables.setValidator(new IInputValidator() {
                @Override public String validate(String input) {
                    final IFormInput titleInput = form.getInputByName(INPUT_NAME_TITLE);
                    final int numParts = StringUtils.countMatches(
                            description == null ? titleInput.getValue() : description.getTitle(), "|");
                    for (final String value : Splitter.on('\n').split(input)) {
                        if (StringUtils.isEmpty(value)) {
                            continue;
                        }
                        if (numParts == StringUtils.countMatches(value, "|")) {
                            continue;
                        }
                        return value + " has wrong number of parts in value, should be "
                            + (numParts + 1) + " parts";
                    }
                    return null;
                }
            });
            // When editing, the title itself must keep the stored title's '|' count, so renaming
            // "Area|Component" to "Area" is rejected; the items are validated against that same
            // count.
            final InputText title = (InputText) form.getInputByName(INPUT_NAME_TITLE);
            if (description != null) {
                title.setValidator(new IInputValidator() {
                    @Override public String validate(String input) {

                        final int numParts = StringUtils.countMatches(description.getTitle(), "|");
                        if (numParts != StringUtils.countMatches(input, "|")) {
                            return input + " has wrong number of parts in value, should be "
                                + (numParts + 1) + " parts";
                        }
                        return null;
                    }
                });
            }
        }

        @Override Type getType() {
            return Type.TREE_SELECTION;
        }

        /**
         * Uses the same lookup as the single-select configuration: a display name for a SELECTION
         * field, or the plain string for any other type.
         */
        @Override protected String getValueAsString(MetaDataObject obj, String key) {
            final MetaDataDescription field = obj.getField(key);
            if (field.getType() == Type.SELECTION) {
                final IDropDownItem item;
                if (field.isPerUser()) {
                    item = obj.getSelectItem(null, key);
                } else {
                    item = obj.getSelectItem(key);
                }
                if (item == null) {
                    return "";
                } else {
                    return item.getDisplayName();
                }
            } else {
                return obj.getObjectAsString(key);
            }
        }
    }

    /**
     * Multi-choice select, where T is Set<Integer>. It has no default-value input, and
     * getValueAsString throws UnsupportedOperationException, so callers must not ask this
     * configuration for a display string.
     */
    private class CustomFieldConfigurationMultiSelect extends AbstractCustomFieldConfigurationSelect<Set<Integer>> {

        private CustomFieldConfigurationMultiSelect() {
            super();
        }

        @Override Type getType() {
            return Type.MULTI_SELECTION;
        }

        @Override
        protected String getValueAsString(MetaDataObject obj, String key) {
            throw new UnsupportedOperationException(getClass().getName() + ".getValueAsString()");
        }

        @Override
        protected String getSelectItemsInputName() {
            return INPUT_NAME_MULTISELECT_ITEMS;
        }

        @Override
        protected String getOrderingInputName() {
            return INPUT_NAME_MULTISELECT_ORDERING;
        }

        @Override
        protected MetaDataDescription createSelectValue(Engine engine, String title,
                                                        String description, int seq, int index) {
            return CustomFieldUtils.getBuilder(title, CustomFieldBuilder.Type.MULTI_SELECTION, index)
                                                                             .setDescription(description)
                                                                             .setSequence(seq)
                                                                             .build(engine);
        }
    }

    /**
     * The array order is the order of the type dropdown items and of the groups in createForm.
     * getCustomFieldConfiguration returns the first entry with a matching type, and each Type
     * appears once here. Each page instance gets its own set of configurations, bound to that
     * page.
     */
    protected final AbstractCustomFieldConfiguration<?>[] customFieldConfigurations =
        new AbstractCustomFieldConfiguration<?>[] {
            new CustomFieldConfigurationString(),
            new CustomFieldConfigurationStringBig(),
            new CustomFieldConfigurationSelect(),
            new CustomFieldConfigurationTreeSelect(),
            new CustomFieldConfigurationMultiSelect()
        };

    /**
     * Convenience method for getting the right config for a metadata description.
     * If null is passed the method returns null.
     *
     * @param desc the MetaDataDescription
     * @return The appropriate configuration if found, otherwise null
     */
    protected AbstractCustomFieldConfiguration<?> getCustomFieldConfiguration(MetaDataDescription desc) {
        // A null description yields null; otherwise the lookup goes by the description's type.
        if (desc == null) {
            return null;
        }

        return getCustomFieldConfiguration(desc.getType());
    }

    /**
     * Convenience method for getting the right config for an MDD select-list
     *
     * @param typeSelector the InputSelect value
     * @return The appropriate configuration if found, otherwise null
     */
    protected AbstractCustomFieldConfiguration<?> getCustomFieldConfiguration(InputSelect<?> typeSelector) {
        // Enum.valueOf throws IllegalArgumentException for a name that matches no constant, and
        // NullPointerException for a null name. This is why createMetaDataFromForm rejects a blank
        // type before calling this method.
        if (typeSelector == null) {
            return null;
        }

        return getCustomFieldConfiguration(Type.valueOf(typeSelector.getValue()));
    }

    /**
     * Convenience method for getting the right config for an MDD type.
     * If null is passed the method returns null.
     *
     * @param type the MetaDataDescription.Type
     * @return The appropriate configuration if found, otherwise null
     */
    protected AbstractCustomFieldConfiguration<?> getCustomFieldConfiguration(Type type) {
        // Searches the configurations in array order; a type with no configuration yields null.
        if (type == null) {
            return null;
        }

        for (AbstractCustomFieldConfiguration<?> config : customFieldConfigurations) {
            if (config.getType() == type) {
                return config;
            }
        }

        return null;
    }

    /**
     * Add visible phase selection component to the form
     * @param form the form
     * @param reviewCustomFieldProp a description initialized with data from server
     */
    private void populateVisiblePhases(Form form, ReviewCustomFieldProperties reviewCustomFieldProp) {
        // The selector is filled from the stored visible-phase manager only when editing; for a
        // new field it keeps its own initial state. setPhasePermissions later reads it back
        // through VisiblePhasesSelector's static getters.
        final VisiblePhasesSelector phasesSelector = new VisiblePhasesSelector();
        if (reviewCustomFieldProp != null) {
            phasesSelector.initialize(reviewCustomFieldProp.getVisiblePhasesManager());
        }
        phasesSelector.setTitle("Visible Phase");
        form.addInput(phasesSelector);
    }

    /**
     * Add mandatory phase selection component to the form
     * @param form the form
     * @param reviewCustomFieldProp a description initialized with data from server
     */
    private void populateMandatoryPhases(Form form, ReviewCustomFieldProperties reviewCustomFieldProp) {
        // Same pattern for the due-by phases, which setPhasePermissions reads back through
        // MandatoryPhasesSelector together with the allow-rework flag.
        final MandatoryPhasesSelector phasesSelector = new MandatoryPhasesSelector();
        if (reviewCustomFieldProp != null) {
            phasesSelector.initialize(reviewCustomFieldProp.getMandatoryPhasesManager());
        }
        phasesSelector.setTitle("Due By Phase");
        form.addInput(phasesSelector);
    }

    /**
     * Add modify role selection component to the form
     * @param form the form
     * @param reviewCustomFieldProp a description initialized with data from server
     */
    private void populateModifyPermission(Form form, ReviewCustomFieldProperties reviewCustomFieldProp) {
        // Same pattern for the modify role, which setModifyRole reads back through
        // ModifyRoleSelector.getSelectedModifyRole.
        final ModifyRoleSelector modifyRoleSelector = new ModifyRoleSelector();
        if (reviewCustomFieldProp != null) {
            modifyRoleSelector.initialize(reviewCustomFieldProp.getModifyRoleManager());
        }
        modifyRoleSelector.setTitle("Allowed to Modify");
        form.addInput(modifyRoleSelector);
    }
}
