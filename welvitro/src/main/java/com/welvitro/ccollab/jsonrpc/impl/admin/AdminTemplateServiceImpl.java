/*
 * Serves the admin JSON-RPC calls for review templates: it lists enabled or disabled templates,
 * creates and edits them, and switches them on or off. Each public entry point calls checkAdmin
 * before doing anything else. Create and edit share one path: it loads or creates the template,
 * checks the remote-system links, and asks whether any review uses the template. An unused
 * template is changed in place. A used one is disabled and replaced by an enabled copy that
 * carries the request's changes. Rejected requests go through returnError with the code
 * "RequestError".
 */
package com.welvitro.ccollab.jsonrpc.impl.admin;

import com.welvitro.ccollab.controllers.AdminTemplates;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineObjectBase;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldUtils;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.utils.TemplateUtils;
import com.welvitro.ccollab.jsonrpc.impl.common.ConvertUtilityAdmin;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomField;
import com.welvitro.collaborator.json.interfaces.role.response.AdminRole;
import com.welvitro.collaborator.json.interfaces.template.request.CreateAdminTemplateRequest;
import com.welvitro.collaborator.json.interfaces.template.request.EditAdminTemplateRequest;
import com.welvitro.collaborator.json.interfaces.template.response.AdminRemoteSystemLink;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplate;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplateChecklist;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplatesResponse;
import com.welvitro.collaborator.json.services.admin.AdminTemplateService;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AdminTemplateServiceImpl extends ServiceImpl implements AdminTemplateService {

    @Override
    public AdminTemplatesResponse getEnabledTemplates() {
        checkAdmin();
        // Both list calls differ only in the active-state filter; conversion to the response is
        // shared in getAdminTemplates.
        List<ReviewTemplate> templates = getEngine().getReviewTemplatesList(
                Engine.ReviewTemplateActiveState.onlyActive, 0);
        return getAdminTemplates(templates);
    }

    @Override
    public AdminTemplatesResponse getDisabledTemplates() {
        checkAdmin();
        List<ReviewTemplate> templates = getEngine().getReviewTemplatesList(
                Engine.ReviewTemplateActiveState.onlyDisable, 0);
        return getAdminTemplates(templates);
    }

    @Override
    public AdminTemplate createTemplate(CreateAdminTemplateRequest templateRequest) {
        checkAdmin();
        return createOrUpdateTemplate(templateRequest, false);
    }

    @Override
    public AdminTemplate editTemplate(EditAdminTemplateRequest templateRequest) {
        checkAdmin();
        return createOrUpdateTemplate(templateRequest, true);
    }

    @Override
    public AdminTemplate enableTemplate(HasId request) {
        checkAdmin();
        return changeTemplateStatus(request, true);
    }

    @Override
    public AdminTemplate disableTemplate(HasId request) {
        checkAdmin();
        return changeTemplateStatus(request, false);
    }

    /**
     * Rejects a request that would not change the state, and refuses to disable the last active
     * template. Otherwise it flips the active flag, saves the template and returns its converted
     * form.
     */
    private AdminTemplate changeTemplateStatus(HasId statusRequest, boolean enabled) {
        ReviewTemplate template = getAndValidateExistingTemplate(statusRequest);
        if (enabled && template.isActive()) {
            returnError("RequestError", TemplateUtils.ALREADY_ENABLED_MSG);
        }
        if (!enabled && !template.isActive()) {
            returnError("RequestError", TemplateUtils.ALREADY_DISABLED_MSG);
        }

        if (!enabled) {
            // The template is known to be active at this point, so a list of exactly one active
            // template means it is that template.
            List<ReviewTemplate> templates = getEngine().getReviewTemplatesList(Engine.ReviewTemplateActiveState.onlyActive, 2);
            if (templates.size() == 1) {
                returnError("RequestError", String.format(TemplateUtils.DISABLE_NOT_ALLOWED_MSG, template.getName()));
            }
        }

        template.setActive(enabled);
        template.save(true);
        return ConvertUtilityAdmin.convertToAdminTemplate(template);
    }

    /**
     * Shared lookup for the edit, enable and disable paths. It rejects both a missing id and an id
     * that matches no review template.
     */
    private ReviewTemplate getAndValidateExistingTemplate(HasId request) {
        Integer id = request.getId();
        if (id == null) {
            returnError("RequestError", "Template id is empty");
        }
        ReviewTemplate template = getEngine().loadEngineObjectById(ReviewTemplate.class, id);
        if (template == null) {
            returnError("RequestError", String.format("No review template with id %s", id));
        }
        return template;
    }

    /**
     * In update mode the request is cast to HasId, so an edit request must carry an id. Create
     * mode requires a non-empty name and an existing role. It fills a null description with ""
     * before creating the template. The role is only checked here; updateTemplate is what assigns
     * it.
     */
    public AdminTemplate createOrUpdateTemplate(CreateAdminTemplateRequest templateRequest, boolean updateMode) {
        ReviewTemplate template;
        if (updateMode) {
            template = getAndValidateExistingTemplate((HasId) templateRequest);
        } else {
            if (StringUtils.isEmpty(templateRequest.getName())) {
                returnError("RequestError", "Template must have a non-empty name.");
            }
            AdminRole adminRole = templateRequest.getRole();
            if (adminRole == null) {
                returnError("RequestError", "Role id is empty");
            }
            Role role = getEngine().loadEngineObjectById(Role.class, adminRole.getId());
            if (role == null) {
                returnError("RequestError", String.format("No role with id %s", adminRole.getId()));
            }
            if (templateRequest.getDescription() == null) {
                templateRequest.setDescription("");
            }
            template = getEngine().reviewTemplateCreate(templateRequest.getName(), templateRequest.getDescription());
        }
        // The remote-link check runs on both paths, and for an edit it runs before any change is
        // made to the template.
        AdminTemplates.TemplateState state = validateTemplate(templateRequest, template);
        if (state == AdminTemplates.TemplateState.EDITABLE) {
            return updateTemplate(templateRequest, template);

        } else if (state == AdminTemplates.TemplateState.IN_USED) {
            return updateTemplateInUsed(templateRequest, template);
        }

        return null;
    }

    /**
     * Looks up the existing field descriptions for one category index (0 review, 1 participant, 2
     * defect, as updateTemplate calls it) and keys them by id. It keeps the request's order and
     * drops ids with no match. For example, request ids [7, 99, 3] with existing fields {3, 7}
     * give [field 7, field 3].
     */
    private List<MetaDataDescription> convertToCustomFields(List<AdminCustomField> adminCustomFields, int index) {
        Map<Integer, MetaDataDescription> existingCustomFieldMap = CustomFieldUtils.getCustomFieldDescription(getEngine(), index).stream().
                collect(Collectors.toMap(EngineObjectBase::getId, Function.identity()));

        return adminCustomFields.stream().filter(adminCustomField -> existingCustomFieldMap.containsKey(adminCustomField.getId())).
                map(adminCustomField -> existingCustomFieldMap.get(adminCustomField.getId())).collect(Collectors.toList());
    }

    /**
     * Applies a partial update: each request field is written only when it is non-null, so a null
     * leaves the stored value alone. An empty list is not null and does clear its setting. All
     * changes are persisted together by saveAll at the end.
     */
    private AdminTemplate updateTemplate(CreateAdminTemplateRequest templateRequest, ReviewTemplate template) {
        if (templateRequest.getName() != null) {
            template.setName(templateRequest.getName());
        }
        if (templateRequest.getDescription() != null) {
            template.setDescription(templateRequest.getDescription());
        }
        if (templateRequest.getUseReviewRejectReason() != null) {
            template.setReviewRejectReason(templateRequest.getUseReviewRejectReason());
        }
        if (templateRequest.getReviewCustomFields() != null) {
            template.setReviewFieldDescriptions(convertToCustomFields(templateRequest.getReviewCustomFields(), 0));
        }
        if (templateRequest.getDefectCustomFields() != null) {
            template.setDefectFieldDescriptions(convertToCustomFields(templateRequest.getDefectCustomFields(), 2));
        }
        // When the product lacks participant custom fields or checklists, those request fields are
        // ignored rather than rejected.
        if (Product.getFeatures().supportsParticipantCustomFields() && templateRequest.getParticipantCustomFields() != null) {
            template.setParticipantFieldDescriptions(convertToCustomFields(templateRequest.getParticipantCustomFields(), 1));
        }
        if (Product.getFeatures().supportsChecklists() && templateRequest.getAdminChecklists() != null) {
            // Checklists are replaced wholesale: every existing checklist row for the template is
            // deleted, then rows are recreated from the request. A null mandatory or default flag
            // counts as false.
            DataModelUtils.delete(getEngine().reviewTemplateChecklistsFind(false, template.getId()));
            for (AdminTemplateChecklist adminChecklist : templateRequest.getAdminChecklists()) {
                getEngine().reviewTemplateChecklistCreate(template.getId(), adminChecklist.getId(),
                        Boolean.TRUE.equals(adminChecklist.isMandatory()), Boolean.TRUE.equals(adminChecklist.isDefault()));
            }
        }
        if (templateRequest.getRole() != null) {
            template.setRolesByExampleId(templateRequest.getRole().getId());
        }
        if (templateRequest.getAutomaticLinks() != null) {
            // The template stores which links are turned off, not which are on. So the disabled
            // set is every external link not named in the request. For example, links {1, 2, 3}
            // with a request of [2] disable 1 and 3, and an empty request list disables all of
            // them.
            List<Integer> automaticLinkIds = templateRequest.getAutomaticLinks().stream().map(HasId::getId).collect(Collectors.toList());
            List<ExternalLink> disabledExternalLinks = getEngine().externalLinksFind(0, 0).stream().
                    filter(externalLink -> !automaticLinkIds.contains(externalLink.getId())).collect(Collectors.toList());
            template.setDisabledExternalLinks(disabledExternalLinks.toArray(new ExternalLink[disabledExternalLinks.size()]));
        }
        if (templateRequest.isRemoteSystemLinksEnabled() != null) {
            template.setRemoteSystemLinksEnabled(templateRequest.isRemoteSystemLinksEnabled());
        }
        if (templateRequest.getRemoteSystemLinks() != null) {
            List<Integer> remoteSystemLinkIds = templateRequest.getRemoteSystemLinks().stream().map(AdminRemoteSystemLink::getRemoteSystemId).
                    collect(Collectors.toList());
            // Same inversion as above, limited to work-item remote systems. Collecting into a Set
            // removes any duplicates before the array is built.
            Set<RemoteSystem> disabledRemoteSystemsLinks = getEngine().remoteSystemsFind(0, null, null, RemoteSystemType.WORKITEM.name()).stream().
                    filter(remoteSystem -> !remoteSystemLinkIds.contains(remoteSystem.getId())).collect(Collectors.toSet());
            template.setDisabledRemoteSystemsLinking(disabledRemoteSystemsLinks.toArray(new RemoteSystem[disabledRemoteSystemsLinks.size()]));
            // Only links with an explicit auto-create flag update their template relation, as
            // CHAR_Y or CHAR_N together with the default project. Links whose flag is null keep
            // their existing relation.
            templateRequest.getRemoteSystemLinks().stream()
                    .filter(adminRemoteSystemLink -> adminRemoteSystemLink.isAutoCreateWorkItem() != null)
                    .forEach(adminRemoteSystemLink -> getEngine().remoteSystemReviewTemplateRelationCreateOrUpdate(template.getId(),
                            adminRemoteSystemLink.getRemoteSystemId(),
                            Boolean.TRUE.equals(adminRemoteSystemLink.isAutoCreateWorkItem())
                                    ? Engine.CHAR_Y
                                    : Engine.CHAR_N,
                            adminRemoteSystemLink.getDefaultProject()));
        }
        if (templateRequest.isCommentsDuringReworkEnabled() != null) {
            template.setCommentsDuringRework(templateRequest.isCommentsDuringReworkEnabled());
        }
        if (templateRequest.isCommentsAfterDeadlineEnabled() != null) {
            template.setCommentsAfterDeadline(templateRequest.isCommentsAfterDeadlineEnabled());
        }
        getEngine().saveAll();
        return ConvertUtilityAdmin.convertToAdminTemplate(template);
    }

    /**
     * A template that reviews already use is not edited. The original is disabled and the copy
     * receives the request's changes. Both templates are then handed to TemplateUtils before
     * everything is saved. The response describes the copy, so the caller gets back a different id
     * from the one it sent.
     */
    private AdminTemplate updateTemplateInUsed(CreateAdminTemplateRequest templateRequest, ReviewTemplate template) {
        TemplateUtils.disableTemplate(template);
        // The copy keeps what the request leaves out (name, description, roles, custom fields,
        // checklists, links) and is enabled, as it copies the template disabled above.
        ReviewTemplate newTemplate = template.cloneTemplate(false);
        newTemplate.setActive(true);
        updateTemplate(templateRequest, newTemplate);
        TemplateUtils.modifyGroupTemplatesAndDefaultTemplateDuringEdit(template, newTemplate);
        getEngine().saveAll();
        return ConvertUtilityAdmin.convertToAdminTemplate(newTemplate);
    }

    /**
     * Allows at most one remote-system link with auto-create set to true. For example, flags
     * [true, null, true] count 2 and the request is rejected, while [true, false] passes. The
     * state then depends only on whether the template id is in the engine's set of in-use
     * templates.
     */
    private AdminTemplates.TemplateState validateTemplate(CreateAdminTemplateRequest templateRequest, ReviewTemplate template) {
        if (CollectionUtils.isNotEmpty(templateRequest.getRemoteSystemLinks())) {
            int enableAutoCreateWorkItemCount = 0;
            for (AdminRemoteSystemLink adminRemoteSystemLink : templateRequest.getRemoteSystemLinks()) {
                if (Boolean.TRUE.equals(adminRemoteSystemLink.isAutoCreateWorkItem()))
                    enableAutoCreateWorkItemCount++;
            }
            if (enableAutoCreateWorkItemCount > 1)
                returnError("RequestError", "Automatic creation of new work item can be chosen only for one remote system.");
        }
        Set<Integer> usedTemplates = getEngine().getInUseReviewTemplates();
        if (usedTemplates.contains(template.getId())) {
            return AdminTemplates.TemplateState.IN_USED;
        }
        return AdminTemplates.TemplateState.EDITABLE;
    }

    private AdminTemplatesResponse getAdminTemplates(List<ReviewTemplate> templates) {
        // The response object is built through JsonUtils.create, not a constructor, and is then
        // filled with the converted list.
        AdminTemplatesResponse response = JsonUtils.create(AdminTemplatesResponse.class);
        response.setTemplates(ConvertUtilityAdmin.convertToAdminTemplates(templates));
        return response;
    }
}
