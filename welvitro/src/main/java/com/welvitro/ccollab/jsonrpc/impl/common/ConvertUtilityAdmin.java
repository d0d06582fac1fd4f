/*
 * Turns datamodel objects for custom fields, roles, checklists, automatic links, remote systems
 * and review templates into response objects created through JsonUtils.create.
 * convertToAdminTemplate is the widest entry point: it fans out to the checklist, custom-field,
 * role, automatic-link and remote-system converters. Several of those converters query the
 * template's Engine for related records. All methods are static and hold no state; each call
 * builds fresh response objects and copies values field by field. Two boolean flags travel down
 * the custom-field path and choose whether phase and modify-role permissions are filled in.
 */
package com.welvitro.ccollab.jsonrpc.impl.common;

import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.ChecklistItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewTemplateRelation;
import com.welvitro.ccollab.datamodel.ReviewCustomFieldProperties;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.ReviewTemplateChecklists;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.SelectCustomFieldProperties;
import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldUtils;
import com.welvitro.ccollab.datamodel.customfields.MandatoryPhaseItem;
import com.welvitro.ccollab.datamodel.customfields.MandatoryPhasesManager;
import com.welvitro.ccollab.datamodel.customfields.ModifyRoleManager;
import com.welvitro.ccollab.datamodel.customfields.VisiblePhaseItem;
import com.welvitro.ccollab.datamodel.customfields.VisiblePhasesManager;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.collaborator.json.interfaces.automaticlink.response.AdminAutomaticLink;
import com.welvitro.collaborator.json.interfaces.checklist.response.AdminChecklist;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfigCommon;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfigMultiSelect;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfigSelect;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfigSelectCommon;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfigString;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfigStringBig;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfigStringCommon;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfigTreeSelect;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomField;
import com.welvitro.collaborator.json.interfaces.role.response.AdminRole;
import com.welvitro.collaborator.json.interfaces.roletemplate.AdminRoleConfigurationWithId;
import com.welvitro.collaborator.json.interfaces.template.response.AdminRemoteSystemLink;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplate;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplateChecklist;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ConvertUtilityAdmin {

    /**
     * Copies id, title, description, type name and the type-specific config into a new
     * AdminCustomField; the permission fields stay unset unless their flag is true. Within this
     * class, review and checklist fields pass (true, false), participant fields pass (true, true)
     * and defect fields pass (false, false).
     */
    public static AdminCustomField convertToAdminCustomField(MetaDataDescription customField,
                                                             boolean populatePhasePermission,
                                                             boolean populateModifyPermission) {
        AdminCustomField adminCustomField = JsonUtils.create(AdminCustomField.class);
        adminCustomField.setCustomFieldConfig(convertToAdminCustomFieldConfig(customField));
        adminCustomField.setId(customField.getId());
        adminCustomField.setDescription(customField.getDescription());
        adminCustomField.setTitle(customField.getTitle());
        // The type is sent as the enum constant's name, the same constant that picks the config
        // class in convertToAdminCustomFieldConfig.
        adminCustomField.setType(customField.getType().name());
        // This property wrapper is built once and shared by both permission blocks below; it is
        // created even when both flags are false.
        ReviewCustomFieldProperties adminCustomFieldProp = new ReviewCustomFieldProperties(customField);
        if (populatePhasePermission) {
            //Phase permission
            MandatoryPhasesManager mandatoryPhasesManager = adminCustomFieldProp.getMandatoryPhasesManager();
            // getIncludedPhases returns the phases as a bit mask. fromBitValue turns that mask
            // back into a phase item, and the item's toString is what the response carries.
            int bitsInformation = mandatoryPhasesManager.getIncludedPhases();
            adminCustomField.setMandatoryPhase(MandatoryPhaseItem.fromBitValue(bitsInformation).toString());
            VisiblePhasesManager visiblePhasesManager = adminCustomFieldProp.getVisiblePhasesManager();
            bitsInformation = visiblePhasesManager.getIncludedPhases();
            adminCustomField.setVisiblePhase(VisiblePhaseItem.fromBitValue(bitsInformation).toString());
            // Apply-to-sub-phases is read from the visible-phase manager, so it is set only
            // together with the phase fields.
            adminCustomField.setApplyToAllSubPhases(visiblePhasesManager.isApplyForSubPhases());
        }

        if (populateModifyPermission) {
            //Modify Role permission
            ModifyRoleManager modifyRoleManager = adminCustomFieldProp.getModifyRoleManager();
            CustomFieldModifyRole modifyRole = modifyRoleManager.getModifyRole();
            // The modify role is sent as its toString, not as an id or code.
            adminCustomField.setModifyRole(modifyRole.toString());
        }

        return adminCustomField;
    }

    /**
     * Picks the response config class by field type. Both string types share one filler and the
     * three select types share another; each filler gets a fresh instance of its concrete class. A
     * type not listed in the switch falls through to null, and the AdminCustomField then carries a
     * null config.
     */
    public static AdminCustomFieldConfigCommon convertToAdminCustomFieldConfig(MetaDataDescription customField) {
        switch (customField.getType()) {
        case STRING:
            return convertToAdminCustomFieldConfigString(customField,
                    JsonUtils.<AdminCustomFieldConfigStringCommon>create(AdminCustomFieldConfigString.class));
        case STRINGBIG:
            return convertToAdminCustomFieldConfigString(customField,
                    JsonUtils.<AdminCustomFieldConfigStringCommon>create(AdminCustomFieldConfigStringBig.class));
        case SELECTION:
            return convertToAdminCustomFieldConfigSelect(customField,
                    JsonUtils.<AdminCustomFieldConfigSelectCommon>create(AdminCustomFieldConfigSelect.class));
        case MULTI_SELECTION:
            return convertToAdminCustomFieldConfigSelect(customField,
                    JsonUtils.<AdminCustomFieldConfigSelectCommon>create(AdminCustomFieldConfigMultiSelect.class));
        case TREE_SELECTION:
            return convertToAdminCustomFieldConfigSelect(customField,
                    JsonUtils.<AdminCustomFieldConfigSelectCommon>create(AdminCustomFieldConfigTreeSelect.class));
        }
        return null;
    }

    public static AdminCustomFieldConfigCommon convertToAdminCustomFieldConfigString(MetaDataDescription customField,
            AdminCustomFieldConfigStringCommon adminCustomFieldConfigString) {
        // Only the plain string config gets validator text; the big-string config gets just the
        // default value and the length bounds.
        if (adminCustomFieldConfigString instanceof AdminCustomFieldConfigString) {
            ((AdminCustomFieldConfigString) adminCustomFieldConfigString).setValidatorText(
                    customField.getValidatorText());
        }
        String fieldName = customField.getTitle();
        // Builds a metadata object holding only this field, with null as the third argument, and
        // reads its value under the field's title. That value is reported as the default, so the
        // title serves as the lookup key into that object.
        MetaDataObject metaData = MetaDataObject.createFromFields(customField.getEngine(),
                Collections.<MetaDataDescription>singletonList(customField), null);
        adminCustomFieldConfigString.setDefaultValue(metaData.getObjectAsString(fieldName));
        // The field description's minimum and maximum are reported as the minimum and maximum
        // length.
        adminCustomFieldConfigString.setMinLength(customField.getMinimum());
        adminCustomFieldConfigString.setMaxLength(customField.getMaximum());
        return adminCustomFieldConfigString;
    }

    public static AdminCustomFieldConfigCommon convertToAdminCustomFieldConfigSelect(MetaDataDescription customField,
            AdminCustomFieldConfigSelectCommon customFieldConfigSelect) {
        // Only single selection reports a default value; the multi-select and tree-select configs
        // leave it unset.
        if (customFieldConfigSelect instanceof AdminCustomFieldConfigSelect) {
            String fieldName = customField.getTitle();
            // Uses the same single-field metadata object as the string path. The raw value is then
            // passed, together with the field, to getDefaultDisplayName, so the response carries a
            // display name rather than the stored value.
            MetaDataObject metaData = MetaDataObject.createFromFields(customField.getEngine(),
                    Collections.<MetaDataDescription>singletonList(customField), null);
            ((AdminCustomFieldConfigSelect) customFieldConfigSelect).setDefaultValue(
                    CustomFieldUtils.getDefaultDisplayName(customField,
                    metaData.getObjectAsString(fieldName)));
        }
        // Possible values are the titles of the items from getDropDownMetaItems(true), in that
        // list's order. The ordering setting is reported separately as a string and is not applied
        // to this list here.
        customFieldConfigSelect.setPossibleValues(customField.getDropDownMetaItems(true).stream()
                .map(MetaDataSelectItem::getTitle)
                .collect(Collectors.toList()));
        SelectCustomFieldProperties selectProperties = new SelectCustomFieldProperties(customField);
        customFieldConfigSelect.setOrderingOption(selectProperties.getOrdering().toString());
        return customFieldConfigSelect;
    }

    /**
     * A plain field copy; the regex and the URL format are passed through unchanged.
     */
    public static AdminAutomaticLink convertToAdminAutomaticLink(ExternalLink externalLink) {
        AdminAutomaticLink adminAutomaticLink = JsonUtils.create(AdminAutomaticLink.class);
        adminAutomaticLink.setId(externalLink.getId());
        adminAutomaticLink.setTitle(externalLink.getTitle());
        adminAutomaticLink.setCaseSensitive(externalLink.isCaseSensitive());
        adminAutomaticLink.setRegex(externalLink.getRegex());
        adminAutomaticLink.setTooltip(externalLink.getTooltip());
        adminAutomaticLink.setUrlFormat(externalLink.getUrlFormat());
        return adminAutomaticLink;
    }

    /**
     * Copies the role's limits and permission flags, and sends the three privilege fields as their
     * getCode() values. Unlike toRoleConfiguration, this includes the redact-comment privileges
     * and the finish-reviews flag, but not the name, description or finish review code.
     */
    public static AdminRole convertToAdminRole(Role role) {
        AdminRole adminRole = JsonUtils.create(AdminRole.class);
        adminRole.setId(role.getId());
        adminRole.setAllowedToModifyChecklist(role.isAllowedToModifyChecklist());
        adminRole.setAllowedToModifyParticipants(role.isAllowedToModifyParticipants());
        adminRole.setAllowedToModifyReviewGeneralInfo(role.isAllowedToModifyReviewGeneralInfo());
        adminRole.setAllowedToFinishReviews(role.isAllowedToFinishReviews());
        adminRole.setForcedToReadAllComments(role.forcedToReadAllComments());
        adminRole.setMaxAllowedInReview(role.getMaximumAllowedInReview());
        adminRole.setMinRequiredInReview(role.getMinimumRequiredInReview());
        adminRole.setMinNumberToFinishReview(role.getMinimumNumberRequiredToFinish());
        adminRole.setOtherDefectPrivileges(role.getOtherDefectPrivileges().getCode());
        adminRole.setOwnDefectPrivileges(role.getOwnDefectPrivileges().getCode());
        adminRole.setRedactCommentPrivileges(role.getRedactPrivileges().getCode());
        adminRole.setRequiredElectronicSignature(role.isRequiredElectronicSignature());
        return adminRole;
    }

    public static List<AdminAutomaticLink> getAutomaticLinks(ReviewTemplate reviewTemplate) {
        // Fetches external links from the engine with (0, 0), then removes the template's disabled
        // links from that returned list in place. The result is every fetched link not disabled
        // for the template. removeAll matches by equals, so a disabled entry is dropped only if it
        // equals a fetched one.
        List<ExternalLink> externalLinks = reviewTemplate.getEngine().externalLinksFind(0, 0);
        externalLinks.removeAll(reviewTemplate.getDisabledExternalLinks());
        return externalLinks.stream()
                .map(externalLink -> convertToAdminAutomaticLink(externalLink))
                .collect(Collectors.toList());
    }

    /**
     * Builds the checklist part from the underlying Checklist, then adds the two flags that exist
     * only on the template-to-checklist relation: default and mandatory.
     */
    public static AdminTemplateChecklist convertToAdminChecklist(ReviewTemplateChecklists templateChecklist) {
        AdminTemplateChecklist adminChecklist = convertToAdminTemplateChecklist(templateChecklist.getChecklist());
        adminChecklist.setDefault(templateChecklist.isChecklistDefault());
        adminChecklist.setMandatory(templateChecklist.isChecklistMandatory());
        return adminChecklist;
    }

    /**
     * This method fills in the AdminChecklist object except the fields, which appears in AdminTemplateChecklist
     * object:
     */
    public static AdminChecklist convertToAdminChecklist(Checklist checklist) {
        // Shares fillInAdminChecklist with convertToAdminTemplateChecklist; the only difference is
        // the concrete class created.
        AdminChecklist adminChecklist = JsonUtils.create(AdminChecklist.class);
        fillInAdminChecklist(adminChecklist, checklist);
        return adminChecklist;
    }

    public static AdminTemplateChecklist convertToAdminTemplateChecklist(Checklist checklist) {
        AdminTemplateChecklist adminChecklist = JsonUtils.create(AdminTemplateChecklist.class);
        fillInAdminChecklist(adminChecklist, checklist);
        return adminChecklist;
    }

    /**
     * Takes either response type, since AdminTemplateChecklist is passed where AdminChecklist is
     * expected. Checklist custom fields get phase permissions but no modify role, and items are
     * reduced to their names in the order the engine returns them.
     */
    private static void fillInAdminChecklist(AdminChecklist adminChecklist, Checklist checklist) {
        adminChecklist.setId(checklist.getId());
        adminChecklist.setTitle(checklist.getTitle());
        adminChecklist.setDescription(checklist.getDescription());
        adminChecklist.setEnabled(checklist.isEnabled());
        List<MetaDataDescription> customFields = checklist.getMetaDataFieldDescriptions(true);
        adminChecklist.setCustomFields(customFields.stream()
                .map(customField -> convertToAdminCustomField(customField, true, false))
                .collect(Collectors.toList()));
        // Makes one engine query per checklist, so converting a template repeats it once for each
        // attached checklist.
        List<ChecklistItem> checklistItems = checklist.getEngine().getItemsForChecklist(checklist);
        adminChecklist.setChecklistItems(checklistItems.stream()
                .map(ChecklistItem::getItemName)
                .collect(Collectors.toList()));
    }

    /**
     * Each of the three field groups is fetched by a group name with true, then converted with its
     * own permission flags. Review fields get phases only, participant fields get phases and
     * modify role, and defect fields get neither. Checklists, automatic links and remote-system
     * links each run their own engine queries, so every template converted repeats them.
     */
    public static AdminTemplate convertToAdminTemplate(ReviewTemplate reviewTemplate) {
        AdminTemplate adminTemplate = JsonUtils.create(AdminTemplate.class);
        adminTemplate.setId(reviewTemplate.getId());
        adminTemplate.setName(reviewTemplate.getName());
        adminTemplate.setDescription(reviewTemplate.getDescription());
        adminTemplate.setUseReviewRejectReason(reviewTemplate.getUseReviewRejectReason());
        adminTemplate.setAdminChecklists(getTemplateChecklists(reviewTemplate));
        List<MetaDataDescription> reviewCustomFields = reviewTemplate.getMetaDataFieldDescriptions(
                "ReviewFields", true);
        adminTemplate.setReviewCustomFields(getCustomFields(reviewCustomFields, true, false));
        List<MetaDataDescription> participantCustomFields = reviewTemplate.getMetaDataFieldDescriptions(
                "ParticipantFields", true);
        adminTemplate.setParticipantCustomFields(getCustomFields(participantCustomFields, true,
                                                                 true));
        List<MetaDataDescription> defectCustomFields = reviewTemplate.getMetaDataFieldDescriptions(
                "DefectFields", true);
        adminTemplate.setDefectCustomFields(getCustomFields(defectCustomFields, false, false));
        // The template's role goes through convertToAdminRole, so it carries the redact-privilege
        // code and not the role name.
        adminTemplate.setRole(convertToAdminRole(reviewTemplate.getRole()));
        adminTemplate.setAutomaticLinks(getAutomaticLinks(reviewTemplate));
        adminTemplate.setRemoteSystemLinksEnabled(reviewTemplate.isRemoteSystemLinksEnabled());
        adminTemplate.setRemoteSystemLinks(getAdminRemoteSystemLinks(reviewTemplate));
        adminTemplate.setCommentsDuringReworkEnabled(reviewTemplate.isCommentsDuringReworkEnabled());
        adminTemplate.setCommentsAfterDeadlineEnabled(reviewTemplate.isCommentsAfterDeadlineEnabled());
        return adminTemplate;
    }

    public static List<AdminRemoteSystemLink> getAdminRemoteSystemLinks(ReviewTemplate reviewTemplate) {
        List<AdminRemoteSystemLink> result = new ArrayList<>();
        // Lists remote systems of one fixed token type and the work-item type, keeping only those
        // with integration enabled. One link is produced for each kept system, whether or not the
        // template has a relation to it.
        List<RemoteSystem> workItemRemoteSystems = reviewTemplate.getEngine().remoteSystemsFind(0, RemoteSystemToken.JIRA.name(), null,
                RemoteSystemType.WORKITEM.name()).stream().filter(RemoteSystem::isIntegrationEnabled).
                collect(Collectors.toList());
        List<RemoteSystem> disabledRemoteSystemAutoLinking = reviewTemplate.getDisabledRemoteSystemsLinking();
        // Indexes the template's relations by remote system id. Collectors.toMap throws
        // IllegalStateException if two relations share a remote system id.
        Map<Integer, RemoteSystemReviewTemplateRelation> relationByRemoteSystemId = reviewTemplate.getEngine().getRemoteSystemReviewTemplateRelations(0,
                reviewTemplate.getId(), null, false).stream()
                .collect(Collectors.toMap(RemoteSystemReviewTemplateRelation::getRemoteSystemId, Function.identity()));
        for (RemoteSystem remoteSystem : workItemRemoteSystems)  {
            AdminRemoteSystemLink adminRemoteSystemLink = JsonUtils.create(AdminRemoteSystemLink.class);
            adminRemoteSystemLink.setRemoteSystemId(remoteSystem.getId());
            adminRemoteSystemLink.setTitle(remoteSystem.getTitle());
            // Auto-add defaults to on: it is false only when this system appears in the template's
            // disabled list, compared by equals.
            adminRemoteSystemLink.setAutoAddLink(!disabledRemoteSystemAutoLinking.contains(remoteSystem));
            RemoteSystemReviewTemplateRelation relation = relationByRemoteSystemId.get(remoteSystem.getId());
            if (relation != null) {
                // Auto-create is true only when the relation's flag equals Engine.CHAR_Y; any
                // other value, null included, gives false.
                adminRemoteSystemLink.setAutoCreateWorkItem(Engine.CHAR_Y.equals(relation.getAutoCreateDefect()));
                adminRemoteSystemLink.setDefaultProject(relation.getDefaultProject());
            } else {
                // Without a relation, auto-create is set to false and the default project is never
                // set.
                adminRemoteSystemLink.setAutoCreateWorkItem(false);
            }
            result.add(adminRemoteSystemLink);
        }
        return result;
    }

    /**
     * Maps each field the same way as convertToAdminCustomFields. Output keeps input order, and an
     * empty input gives an empty list.
     */
    public static List<AdminCustomField> getCustomFields(List<MetaDataDescription> customFields,
            boolean populatePhasePermission,
            boolean populateModifyPermission) {
        return customFields.stream()
                .map(customField ->
                        convertToAdminCustomField(customField, populatePhasePermission, populateModifyPermission))
                .collect(Collectors.toList());
    }

    public static List<AdminTemplateChecklist> getTemplateChecklists(ReviewTemplate reviewTemplate) {
        // Asks the engine for the template's checklist relations, with true as the first argument.
        // Each relation becomes an AdminTemplateChecklist carrying its default and mandatory
        // flags.
        List<ReviewTemplateChecklists> templateChecklists =
                reviewTemplate.getEngine().reviewTemplateChecklistsFind(true, reviewTemplate.getId());
        return templateChecklists.stream()
                .map(templateChecklist -> convertToAdminChecklist(templateChecklist))
                .collect(Collectors.toList());
    }

    /**
     * Runs one convertToAdminTemplate per template in input order, so all of its engine queries
     * are repeated for each template.
     */
    public static List<AdminTemplate> convertToAdminTemplates(List<ReviewTemplate> templates) {
        return templates.stream()
                .map(template -> convertToAdminTemplate(template))
                .collect(Collectors.toList());
    }

    /**
     * Uses the Checklist overload of convertToAdminChecklist, so the results are plain
     * AdminChecklist objects without default or mandatory flags.
     */
    public static List<AdminChecklist> convertToAdminChecklists(List<Checklist> checklists) {
        return checklists.stream()
                .map(checklist -> convertToAdminChecklist(checklist))
                .collect(Collectors.toList());
    }

    public static List<AdminCustomField> convertToAdminCustomFields(List<MetaDataDescription> customFields,
                                                                    boolean populatePhasePermission,
                                                                    boolean populateModifyPermission) {
        return customFields.stream()
                .map(customField ->
                        convertToAdminCustomField(customField, populatePhasePermission, populateModifyPermission))
                .collect(Collectors.toList());
    }

    /**
     * Copies role settings into the role configuration response. The name comes from
     * getDisplayName and the defect privileges are sent as codes. Unlike convertToAdminRole, this
     * does not copy the redact privileges or the allowed-to-finish flag.
     */
    public static AdminRoleConfigurationWithId toRoleConfiguration(Role source) {
        AdminRoleConfigurationWithId target =
                JsonUtils.create(AdminRoleConfigurationWithId.class);
        target.setId(source.getId());
        target.setAllowedToModifyChecklist(source.isAllowedToModifyChecklist());
        target.setAllowedToModifyParticipants(source.isAllowedToModifyParticipants());
        target.setAllowedToModifyReviewGeneralInfo(source.isAllowedToModifyReviewGeneralInfo());
        target.setDescription(source.getDescription());
        target.setName(source.getDisplayName());
        target.setFinishReviewCode(source.getFinishReviewCode());
        target.setForcedToReadAllComments(source.forcedToReadAllComments());
        target.setMaximumAllowedInReview(source.getMaximumAllowedInReview());
        target.setMinimumNumberRequiredToFinish(source.getMinimumNumberRequiredToFinish());
        target.setMinimumRequiredInReview(source.getMinimumRequiredInReview());
        target.setOtherDefectPrivilegesCode(source.getOtherDefectPrivileges().getCode());
        target.setOwnDefectPrivilegesCode(source.getOwnDefectPrivileges().getCode());
        target.setRequiredElectronicSignature(source.isRequiredElectronicSignature());
        return target;
    }

}
