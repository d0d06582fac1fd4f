/*
 * Serves the administrator JSON-RPC calls that list, create, edit and deactivate custom fields in
 * four categories, passed as the numbers 0 to 3 for review, participant, defect and checklist
 * fields. Every public method calls checkAdmin first, then hands a category number, and for writes
 * two flags choosing whether phase permissions and a modify role are stored, to a shared private
 * helper. Create and edit both pass through createOrUpdateCustomField, which validates the request
 * and dispatches to a string or a selection builder; those then call setPhasePermissions,
 * setModifyRole and setDefaultValue. After a write or a deactivation the engine caches are purged
 * and views refreshed, so the next read sees the change.
 */
package com.welvitro.ccollab.jsonrpc.impl.admin;

import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ReviewCustomFieldProperties;
import com.welvitro.ccollab.datamodel.SelectCustomFieldProperties;
import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;
import com.welvitro.ccollab.datamodel.client.CustomFieldOrderingType;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldBuilder;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldUtils;
import com.welvitro.ccollab.datamodel.customfields.MandatoryPhaseItem;
import com.welvitro.ccollab.datamodel.customfields.VisiblePhaseItem;
import com.welvitro.ccollab.datamodel.customfields.VisiblePhasesManager;
import com.welvitro.ccollab.jsonrpc.impl.common.ConvertUtilityAdmin;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfig;
import com.welvitro.collaborator.json.interfaces.customfield.request.CreateAdminCustomFieldRequest;
import com.welvitro.collaborator.json.interfaces.customfield.request.DeleteAdminCustomFieldRequest;
import com.welvitro.collaborator.json.interfaces.customfield.request.EditAdminCustomFieldRequest;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomField;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomFieldsResponse;
import com.welvitro.collaborator.json.services.admin.AdminCustomFieldService;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

/**
 * Has no fields of its own; every call reads current custom fields from the engine returned by the
 * inherited getEngine, so no state is carried between requests.
 */
public class AdminCustomFieldServiceImpl extends ServiceImpl implements
        AdminCustomFieldService {

    public AdminCustomFieldServiceImpl() {
    }

    @Override
    public AdminCustomFieldsResponse getReviewCustomFields() {
        checkAdmin();

        // The response shell is created through JsonUtils rather than a constructor, and is then
        // filled with the converted field list.
        AdminCustomFieldsResponse response = JsonUtils.create(AdminCustomFieldsResponse.class);

        List<MetaDataDescription> customFields = CustomFieldUtils.getCustomFieldDescription(getEngine(), 0);
        // The two flags given to the converter are the same pair that createReviewCustomField
        // passes as populatePhasePermission and populateModifyPermission, so a listed field and a
        // newly created one are converted alike.
        response.setCustomFields(ConvertUtilityAdmin.convertToAdminCustomFields(customFields, true, false));
        return response;
    }

    @Override
    public AdminCustomFieldsResponse getParticipantCustomFields() {
        checkAdmin();

        AdminCustomFieldsResponse response = JsonUtils.create(AdminCustomFieldsResponse.class);

        List<MetaDataDescription> customFields = CustomFieldUtils.getCustomFieldDescription(getEngine(), 1);
        // Participant fields are the only category converted with the second flag set, matching
        // the only category whose create and edit calls store a modify role.
        response.setCustomFields(ConvertUtilityAdmin.convertToAdminCustomFields(customFields, true, true));
        return response;
    }

    @Override
    public AdminCustomFieldsResponse getDefectCustomFields() {
        checkAdmin();

        AdminCustomFieldsResponse response = JsonUtils.create(AdminCustomFieldsResponse.class);
        List<MetaDataDescription> customFields = CustomFieldUtils.getCustomFieldDescription(getEngine(), 2);
        // Defect fields use false for both flags, in step with createDefectCustomField, which
        // stores neither phase permissions nor a modify role.
        response.setCustomFields(ConvertUtilityAdmin.convertToAdminCustomFields(customFields, false, false));
        return response;
    }

    @Override
    public AdminCustomFieldsResponse getChecklistCustomFields() {
        checkAdmin();

        AdminCustomFieldsResponse response = JsonUtils.create(AdminCustomFieldsResponse.class);
        List<MetaDataDescription> customFields = CustomFieldUtils.getCustomFieldDescription(getEngine(), 3);
        response.setCustomFields(ConvertUtilityAdmin.convertToAdminCustomFields(customFields, true, false));
        return response;
    }

    @Override
    public AdminCustomField createReviewCustomField(
            CreateAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        // The final false selects create mode, so no id is read from the request and the
        // category's field limit is enforced.
        MetaDataDescription customField = createOrUpdateCustomField(adminCustomFieldRequest,
                true, false, 0, false);
        return ConvertUtilityAdmin.convertToAdminCustomField(customField, true, false);
    }

    @Override
    public AdminCustomField createParticipantCustomField(
            CreateAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        MetaDataDescription customField = createOrUpdateCustomField(adminCustomFieldRequest,
                true, true, 1, false);
        return ConvertUtilityAdmin.convertToAdminCustomField(customField, true, true);
    }

    @Override
    public AdminCustomField createDefectCustomField(
            CreateAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        MetaDataDescription customField = createOrUpdateCustomField(adminCustomFieldRequest,
                false, false, 2, false);
        return ConvertUtilityAdmin.convertToAdminCustomField(customField, false, false);
    }

    @Override
    public AdminCustomField createChecklistCustomField(
            CreateAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        MetaDataDescription customField = createOrUpdateCustomField(adminCustomFieldRequest,
                true, false, 3, false);
        return ConvertUtilityAdmin.convertToAdminCustomField(customField, true, false);
    }

    @Override
    public AdminCustomField editReviewCustomField(
            EditAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        // An EditAdminCustomFieldRequest is accepted where a CreateAdminCustomFieldRequest is
        // declared, so it is a subtype; passing true makes the helper read its id through HasId.
        MetaDataDescription customField = createOrUpdateCustomField(adminCustomFieldRequest,
                true, false, 0, true);
        return ConvertUtilityAdmin.convertToAdminCustomField(customField, true, false);
    }

    @Override
    public AdminCustomField editParticipantCustomField(
            EditAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        MetaDataDescription customField = createOrUpdateCustomField(adminCustomFieldRequest,
                true, true, 1, true);
        return ConvertUtilityAdmin.convertToAdminCustomField(customField, true, true);
    }

    @Override
    public AdminCustomField editDefectCustomField(
            EditAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        MetaDataDescription customField = createOrUpdateCustomField(adminCustomFieldRequest,
                false, false, 2, true);
        return ConvertUtilityAdmin.convertToAdminCustomField(customField, false, false);
    }

    @Override
    public AdminCustomField editChecklistCustomField(
            EditAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        MetaDataDescription customField = createOrUpdateCustomField(adminCustomFieldRequest,
                true, false, 3, true);
        return ConvertUtilityAdmin.convertToAdminCustomField(customField, true, false);
    }

    @Override
    public void deleteReviewCustomField(
            DeleteAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        // Deletion only marks the field inactive; nothing here removes it from storage.
        deleteCustomField(adminCustomFieldRequest, 0);
    }

    @Override
    public void deleteParticipantCustomField(
            DeleteAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        deleteCustomField(adminCustomFieldRequest, 1);
    }

    @Override
    public void deleteDefectCustomField(
            DeleteAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        deleteCustomField(adminCustomFieldRequest, 2);
    }

    @Override
    public void deleteChecklistCustomField(
            DeleteAdminCustomFieldRequest adminCustomFieldRequest) {
        checkAdmin();
        deleteCustomField(adminCustomFieldRequest, 3);
    }

    /**
     * Finds the field by id among the fields of the given category only, so an id that belongs to
     * another category is reported as missing rather than deactivated there.
     */
    private void deleteCustomField(DeleteAdminCustomFieldRequest adminCustomFieldRequest, int category) {
        if (adminCustomFieldRequest.getId() == null) {
            returnError("RequestError", CustomFieldUtils.EMPTY_ID_MSG);
        }
        List<MetaDataDescription> existingCustomFields =
                CustomFieldUtils.getCustomFieldDescription(getEngine(), category);
        // Ids are compared with equals, so two Integer objects holding the same value match even
        // outside the small-value cache.
        MetaDataDescription customFieldToDelete = existingCustomFields.stream()
                .filter(customField -> customField.getId().equals(adminCustomFieldRequest.getId()))
                .findFirst().orElse(null);

        if (customFieldToDelete == null) {
            returnError("RequestError", "Custom field with id " + adminCustomFieldRequest.getId() + " doesn't exist " +
                    "for current category");
        }

        customFieldToDelete.makeInactive();

        // Caches are purged and views refreshed only after makeInactive, so readers stop seeing
        // the field once the change is made.
        getEngine().purgeCaches(true);
        getEngine().refreshViews();
    }

    /**
     * Shared validation for create and edit: checks id, title, type, config, checklist type rule
     * and field limit in that order, then dispatches on the type. The engine refresh in the
     * finally block runs whether the builder returns a field or fails part way.
     */
    private MetaDataDescription createOrUpdateCustomField(CreateAdminCustomFieldRequest adminCustomFieldRequest,
                                                          boolean populatePhasePermission,
                                                          boolean populateModifyPermission,
                                                          int category, boolean updateMode) {
        List<MetaDataDescription> existingCustomFields =
                CustomFieldUtils.getCustomFieldDescription(getEngine(), category);

        MetaDataDescription customFieldToEdit;

        if (updateMode) {
            Integer id = ((HasId) adminCustomFieldRequest).getId();
            if (id == null) {
                returnError("RequestError", CustomFieldUtils.EMPTY_ID_MSG);
            }
            customFieldToEdit =
                    existingCustomFields.stream().filter(customField -> customField.getId().equals(id)).findFirst().orElse(null);

            if (customFieldToEdit == null) {
                returnError("RequestError", CustomFieldUtils.NO_LONGER_EXIST_MSG);
            }
        } else {
            // The explicit null keeps customFieldToEdit assigned exactly once, which the title
            // lambda below needs because it may only capture an effectively final local.
            customFieldToEdit = null;
        }

        String title = adminCustomFieldRequest.getTitle();
        if (StringUtils.isEmpty(title)) {
            returnError("RequestError", "Custom field title is empty");
        }

        // Titles are compared ignoring case, and in edit mode the field being edited is skipped by
        // reference. Example: with "Severity" present, creating "severity" is rejected, while
        // renaming that same field to "SEVERITY" passes.
        boolean isTitleExist = existingCustomFields.stream()
                .filter(customField -> !updateMode || customFieldToEdit != customField)
                .anyMatch(customField -> customField.getTitle().equalsIgnoreCase(title));

        if (isTitleExist) {
            // The user-supplied title is HTML-encoded by ESAPI before it is inserted into the
            // error text.
            returnError("RequestError", String.format(CustomFieldUtils.ALREADY_EXIST_MSG, ESAPI.encoder().encodeForHTML(title)));
        }

        MetaDataDescription.Type type = MetaDataDescription.Type.fromString(adminCustomFieldRequest.getType());
        if (type == null) {
            // Reached when fromString finds no match, so the message is formatted with the literal
            // word "null" instead of the rejected type string.
            returnError("RequestError", String.format(CustomFieldUtils.INVALID_TYPE_MSG, "null"));
        }

        if (adminCustomFieldRequest.getCustomFieldConfig() == null) {
            returnError("RequestError", "Custom field config is empty");
        }

        // checklist category (3) doesn't allow tree selection fields
        if (type == MetaDataDescription.Type.TREE_SELECTION
                && category == 3) {
            returnError("RequestError", "Custom field type is not supported for checklist custom fields");
        }

        // A limit of -1 disables the check. Example: with a limit of 20 and 20 fields already in
        // the category, a create is rejected, while an edit skips the check because it adds no
        // field.
        int customFieldLimit = CustomFieldUtils.getCustomFieldLimit(category);
        if (!updateMode && customFieldLimit != -1 && existingCustomFields.size() >= customFieldLimit) {

            IFeatures features = Product.getFeatures();
            // The limit message is filled with the primary and secondary product names read from
            // Product.getFeatures().
            returnError("RequestError",  String.format(CustomFieldUtils.LIMIT_CUSTOM_FIELD_MSG,
                    features.getPrimaryName(), features.getSecondaryName()));
        }

        try {
            // STRING and STRINGBIG share the string builder, and the three selection types share
            // the selection builder; any other parsed type falls to the default branch.
            switch (type) {
                case STRING:
                case STRINGBIG:
                    return createOrUpdateCustomFieldString(adminCustomFieldRequest, customFieldToEdit,
                            populatePhasePermission, populateModifyPermission, category);
                case SELECTION:
                case MULTI_SELECTION:
                case TREE_SELECTION:
                    return createOrUpdateCustomFieldSelection(adminCustomFieldRequest, customFieldToEdit,
                            populatePhasePermission, populateModifyPermission, category);
                default:
                    returnError("RequestError", String.format(CustomFieldUtils.INVALID_TYPE_MSG, type.toString()));
                    break;
            }
        } finally {
            getEngine().purgeCaches(true);
            getEngine().refreshViews();
        }

        // The switch's default branch yields no value, so this return is needed for the method to
        // compile.
        return null;
    }

    /**
     * Creates a selection field through the builder or updates the passed one in place, then
     * stores ordering, optional phase and modify settings, and a default only for single
     * selection. A null customField means create mode.
     */
    private MetaDataDescription createOrUpdateCustomFieldSelection(
            CreateAdminCustomFieldRequest reviewCustomFieldRequest,
            MetaDataDescription customField,
            boolean populatePhasePermission,
            boolean populateModifyPermission,
            int category) {

        MetaDataDescription.Type type = MetaDataDescription.Type.fromString(reviewCustomFieldRequest.getType());
        AdminCustomFieldConfig customFieldConfig = reviewCustomFieldRequest.getCustomFieldConfig();

        // Any selection type other than SELECTION and MULTI_SELECTION maps to TREE_SELECTION; the
        // caller only dispatches the three selection types here.
        CustomFieldBuilder.Type customFieldBuilderType;
        if (type == MetaDataDescription.Type.SELECTION) {
            customFieldBuilderType = CustomFieldBuilder.Type.SELECTION;
        } else if (type == MetaDataDescription.Type.MULTI_SELECTION) {
            customFieldBuilderType = CustomFieldBuilder.Type.MULTI_SELECTION;
        } else {
            customFieldBuilderType = CustomFieldBuilder.Type.TREE_SELECTION;
        }

        // An absent or empty value list becomes an empty array, so both the create loop and
        // recomputeDropDownItems receive a non-null array.
        String[] possibleValues = new String[0];
        if (CollectionUtils.isNotEmpty(customFieldConfig.getPossibleValues())) {
            possibleValues = customFieldConfig.getPossibleValues().toArray(new String[0]);
        }

        boolean updateMode = false;
        if (customField == null) {
            // The new field gets a sequence one past the category's current maximum, placing it
            // after every existing field.
            customField = CustomFieldUtils
                    .getBuilder(reviewCustomFieldRequest.getTitle(), customFieldBuilderType, category)
                    .setDescription(reviewCustomFieldRequest.getDescription())
                    .setSequence(CustomFieldUtils.getMaxSequenceNumber(getEngine(), category) + 1)
                    .build(getEngine());
            // Empty entries are skipped but the position i + 1 is still used, so items keep their
            // place in the request. Example: ["High", "", "Low"] creates High at 1 and Low at 3.
            for (int i = 0; i < possibleValues.length; i++) {
                String selection = possibleValues[i];
                if (StringUtils.isNotEmpty(selection)) {
                    getEngine().metaDataSelectItemCreate(customField, selection, "", i + 1);
                }
            }
        } else {
            customField.setTitle(reviewCustomFieldRequest.getTitle());
            customField.setDescription(reviewCustomFieldRequest.getDescription());
            // On edit the item list is rebuilt from the requested values by MetaDataUtilities
            // rather than by the create loop above.
            MetaDataUtilities.recomputeDropDownItems(possibleValues, customField);
            updateMode = true;
        }

        SelectCustomFieldProperties selectProperties = new SelectCustomFieldProperties(customField);
        CustomFieldOrderingType customFieldOrderingType = CustomFieldOrderingType.fromStringValue(customFieldConfig.getOrderingOption());

        // A new field always stores the ordering; an existing one stores it only when the
        // requested ordering differs from the stored one.
        if (!updateMode || selectProperties.getOrdering() != customFieldOrderingType) {
            selectProperties.setOrdering(customFieldOrderingType);
        }

        if (populatePhasePermission) {
            setPhasePermissions(reviewCustomFieldRequest, customField);
        }

        if (populateModifyPermission) {
            setModifyRole(reviewCustomFieldRequest, customField);
        }

        //only single selection fields get a default value
        if (type == MetaDataDescription.Type.SELECTION) {
            // Multi and tree selection fields keep whatever default they already have, because
            // setDefaultValue is not called for them.
            setDefaultValue(customFieldConfig.getDefaultValue(), customField);
        }

        return customField;
    }

    /**
     * Builds or updates a single-line or multi-line text field with length bounds and, for
     * single-line fields, a validator. A null customField means create mode.
     */
    private MetaDataDescription createOrUpdateCustomFieldString(
            CreateAdminCustomFieldRequest adminCustomFieldRequest,
            MetaDataDescription customField,
            boolean populatePhasePermission,
            boolean populateModifyPermission,
            int category) {

        MetaDataDescription.Type type = MetaDataDescription.Type.fromString(adminCustomFieldRequest.getType());
        AdminCustomFieldConfig customFieldConfig = adminCustomFieldRequest.getCustomFieldConfig();

        // Stays null for BIG_STRING, so editing a multi-line field also writes a null validator
        // text.
        String textValidator = null;
        CustomFieldBuilder.Type customFieldBuilderType;
        if (type == MetaDataDescription.Type.STRING) {
            customFieldBuilderType = CustomFieldBuilder.Type.STRING;
            textValidator = customFieldConfig.getValidatorText();
        } else {
            customFieldBuilderType = CustomFieldBuilder.Type.BIG_STRING;
        }

        // Missing bounds fall back to the type's own smallest minimum and largest maximum, so
        // either side may be given alone.
        int min = customFieldConfig.getMinLength() != null ? customFieldConfig.getMinLength()
                : type.getSmallestMinimum();
        int max = customFieldConfig.getMaxLength() != null ? customFieldConfig.getMaxLength()
                : type.getLargestMaximum();

        // Example: minLength 10 with maxLength 5 is rejected and the message names MaxLength;
        // equal bounds such as 5 and 5 pass.
        if (max < min) {
            returnError("RequestError", String.format(CustomFieldUtils.MAX_LOWER_MIN_MSG, "MaxLength"));
        }

        if (customField == null) {
            customField = CustomFieldUtils
                    .getBuilder(adminCustomFieldRequest.getTitle(), customFieldBuilderType, category)
                    .setDescription(adminCustomFieldRequest.getDescription())
                    .setSequence(CustomFieldUtils.getMaxSequenceNumber(getEngine(), category) + 1)
                    .setMin(min).setMax(max).setValidator(textValidator).build(getEngine());
        } else {
            // Title and description are written before setDefaultValue runs, which matters because
            // the default is stored under the field's current title.
            customField.setTitle(adminCustomFieldRequest.getTitle());
            customField.setDescription(adminCustomFieldRequest.getDescription());
            customField.setMinimum(min);
            customField.setMaximum(max);
            customField.setValidatorText(textValidator);
        }

        if (populatePhasePermission) {
            setPhasePermissions(adminCustomFieldRequest, customField);
        }

        if (populateModifyPermission) {
            setModifyRole(adminCustomFieldRequest, customField);
        }

        // Unlike the selection path, every string field gets its default written, including an
        // unset when the default is null.
        setDefaultValue(customFieldConfig.getDefaultValue(), customField);

        return customField;
    }

    /**
     * Converts the request's visible and mandatory phase choices into bit values, validates the
     * combination, and only then writes all four properties through ReviewCustomFieldProperties.
     */
    private void setPhasePermissions(CreateAdminCustomFieldRequest reviewCustomFieldRequest,
                                     MetaDataDescription customField) {
        VisiblePhaseItem visiblePhaseItem = VisiblePhaseItem.fromStringValue(reviewCustomFieldRequest.getVisiblePhase());
        // A null applyToAllSubPhases is treated as false through Boolean.TRUE.equals.
        boolean isApplyToAllPhases = Boolean.TRUE.equals(reviewCustomFieldRequest.isApplyToAllSubPhases());
        MandatoryPhaseItem mandatoryPhaseItem = MandatoryPhaseItem.fromStringValue(reviewCustomFieldRequest.getMandatoryPhase());
        // Rework is allowed only when the mandatory phase is COMPLETED; every other choice stores
        // false.
        boolean isAllowToRework = MandatoryPhaseItem.COMPLETED == mandatoryPhaseItem;

        // The visible bits and the sub-phase flag are expanded into the set of working phases,
        // which is what the mandatory bits are validated against.
        Set<Phase> visiblePhases = new VisiblePhasesManager(visiblePhaseItem.getDatabaseBitsValue(),
                isApplyToAllPhases).getLogicalWorkingPhases();

        if (!CustomFieldUtils.validateNewPhaseValues(visiblePhases,
                mandatoryPhaseItem.getDatabaseBitsValue(), isAllowToRework)) {
            returnError("RequestError", CustomFieldUtils.INVALID_SETTING_COMBINATION_MSG);
        }

        ReviewCustomFieldProperties fieldProps = new ReviewCustomFieldProperties(customField);
        fieldProps.setVisiblePhaseBits(visiblePhaseItem.getDatabaseBitsValue());
        fieldProps.setVisibleApplyToSubItems(isApplyToAllPhases);
        fieldProps.setMandatoryPhaseBits(mandatoryPhaseItem.getDatabaseBitsValue());
        fieldProps.setMandatoryAllowToReworkProperty(isAllowToRework);
    }

    private void setModifyRole(CreateAdminCustomFieldRequest reviewCustomFieldRequest, MetaDataDescription customField) {
        // The role arrives as its HTML name and is stored as the enum's integer value.
        int selectedModifyRole = CustomFieldModifyRole.fromHtmlName(reviewCustomFieldRequest.getModifyRole()).getValue();
        ReviewCustomFieldProperties fieldProps = new ReviewCustomFieldProperties(customField);
        fieldProps.setModifyRoleProperty(selectedModifyRole);
    }

    /**
     * A null default unsets the field's default; any other string is converted first, and a
     * non-blank one must also be a valid display name for the field.
     */
    private void setDefaultValue(String defaultValue, MetaDataDescription customField) {

        // Conversion happens before validation, so the converted object is ready for the setObject
        // call below.
        Object defaultValueObj = CustomFieldUtils.getValueFromString(defaultValue, customField);

        // A blank but non-null default such as "  " skips the display-name check and is still
        // stored as whatever getValueFromString converted it to.
        if (StringUtils.isNotBlank(defaultValue) &&
                !CustomFieldUtils.isValidDefaultDisplayName(customField, defaultValue)) {
            returnError("RequestError",
                    String.format(CustomFieldUtils.INVALID_DEFAULT_VALUE_MSG, defaultValue, customField.getTitle()));
        }

        // The default is held in a MetaDataObject built from this single field, and values are set
        // and unset by the field's title.
        MetaDataObject defaultMetaData = MetaDataObject.createFromFields(getEngine(),
                Collections.singletonList(customField), null);
        if (defaultValue == null) {
            defaultMetaData.unset(customField.getTitle());
        } else {
            defaultMetaData.setObject(customField.getTitle(), defaultValueObj);
        }
    }
}
