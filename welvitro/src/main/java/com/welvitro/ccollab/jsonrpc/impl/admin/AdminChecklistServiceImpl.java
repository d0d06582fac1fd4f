/*
 * Lists, creates, edits, enables and disables checklists for administrators through a JSON
 * service. Every public entry point first runs checkPermission, which requires checklist support
 * in the product features and then calls checkAdmin. Editing and status changes load the existing
 * checklist through getAndValidateExistingChecklist, which refuses a missing id, an unknown id, or
 * a checklist that templates are using. Each change is persisted, and the checklist is returned
 * converted to an AdminChecklist. Every validation failure is reported through returnError with
 * the "RequestError" kind.
 */
package com.welvitro.ccollab.jsonrpc.impl.admin;

import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.EngineObjectBase;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldUtils;
import com.welvitro.ccollab.datamodel.utils.ChecklistUtils;
import com.welvitro.ccollab.jsonrpc.impl.common.ConvertUtilityAdmin;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.checklist.request.ChangeStatusAdminChecklistRequest;
import com.welvitro.collaborator.json.interfaces.checklist.request.CreateAdminChecklistRequest;
import com.welvitro.collaborator.json.interfaces.checklist.request.EditAdminChecklistRequest;
import com.welvitro.collaborator.json.interfaces.checklist.response.AdminChecklist;
import com.welvitro.collaborator.json.interfaces.checklist.response.AdminChecklistsResponse;
import com.welvitro.collaborator.json.services.admin.AdminChecklistService;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AdminChecklistServiceImpl extends ServiceImpl implements AdminChecklistService {

    @Override
    public AdminChecklistsResponse getChecklists() {
        checkPermission();
        AdminChecklistsResponse result = JsonUtils.create(AdminChecklistsResponse.class);
        // The loaded checklists are passed straight to the converter, so the response holds
        // whatever checklistsFind returns for these arguments.
        List<Checklist> checklists = getEngine().checklistsFind(false, 0);
        result.setChecklists(ConvertUtilityAdmin.convertToAdminChecklists(checklists));
        return result;
    }


    @Override
    public AdminChecklist createChecklist(CreateAdminChecklistRequest request) {
        checkPermission();
        return createOrUpdateChecklist(request, false);
    }

    @Override
    public AdminChecklist editChecklist(EditAdminChecklistRequest request) {
        checkPermission();
        return createOrUpdateChecklist(request, true);
    }

    @Override
    public AdminChecklist enableChecklist(ChangeStatusAdminChecklistRequest request) {
        checkPermission();
        return changeChecklistStatus(request, true);
    }

    @Override
    public AdminChecklist disableChecklist(ChangeStatusAdminChecklistRequest request) {
        checkPermission();
        return changeChecklistStatus(request, false);
    }

    /**
     * The feature check comes before the admin check, so a product without checklist support
     * reports that message whatever the caller's role.
     */
    private void checkPermission() {
        if (!Product.getFeatures().supportsChecklists()) {
            returnError("RequestError", ChecklistUtils.DOES_NOT_SUPPORT_MSG);
        }

        checkAdmin();
    }


    /**
     * A request that asks for the checklist's current state is reported as an error rather than
     * being treated as a no-op.
     */
    private AdminChecklist changeChecklistStatus(ChangeStatusAdminChecklistRequest request, boolean enabled) {
        Checklist existing = getAndValidateExistingChecklist(request);
        if (enabled && existing.isEnabled()) {
            returnError("RequestError", ChecklistUtils.ALREADY_ENABLED_MSG);
        }
        if (!enabled && !existing.isEnabled()) {
            returnError("RequestError", ChecklistUtils.ALREADY_DISABLED_MSG);
        }
        // The title clash is checked only when enabling, because disabling cannot create two
        // enabled checklists with the same title.
        if (enabled && getEngine().doesEnabledChecklistNameAlreadyExist(existing.getTitle())) {
            returnError("RequestError", ChecklistUtils.TWO_ENABLED_WITH_THE_SAME_TITLE_MSG);
        }
        existing.setEnabled(enabled);
        existing.save(true);
        return ConvertUtilityAdmin.convertToAdminChecklist(existing);
    }

    /**
     * The checks run in this order: the id must be present, the checklist must load, and it must
     * not be used by templates.
     */
    private Checklist getAndValidateExistingChecklist(HasId request) {
        if (request.getId() == null) {
            returnError("RequestError", CustomFieldUtils.EMPTY_ID_MSG);
        }
        Checklist existing = getEngine().loadEngineObjectById(Checklist.class, request.getId());
        if (existing == null) {
            returnError("RequestError", String.format(ChecklistUtils.NOT_EXIST_MSG, request.getId()));
        }
        if (!getEngine().getTemplatesUsingChecklist(true, existing).isEmpty()) {
            returnError("RequestError", ChecklistUtils.CANNOT_MODIFY_CHECKLIST_IN_USE_MSG);
        }
        return existing;
    }

    /**
     * Create mode checks the title for duplicates up front and requires items. Edit mode defers
     * the title check until the checklist is loaded, and a null item list leaves the existing
     * items unchanged.
     */
    private AdminChecklist createOrUpdateChecklist(CreateAdminChecklistRequest request, boolean updateMode) {
        if (StringUtils.isEmpty(request.getTitle())) {
            returnError("RequestError", ChecklistUtils.EMPTY_NAME_MSG);
        }
        if (!updateMode && getEngine().doesEnabledChecklistNameAlreadyExist(request.getTitle())) {
            returnError("RequestError", ChecklistUtils.TWO_ENABLED_WITH_THE_SAME_TITLE_MSG);
        }
        if (!updateMode && CollectionUtils.isEmpty(request.getChecklistItems())) {
            returnError("RequestError", ChecklistUtils.NO_VALID_ITEMS_MSG);
        }

        if (CollectionUtils.isNotEmpty(request.getChecklistItems())) {
            Set<Object> seen = new HashSet<>();
            // HashSet.add returns false for a value it already holds, so allMatch stops at the
            // first repeat; for items a, b, a the third add fails.
            boolean isUniqueValues = request.getChecklistItems().stream().allMatch(u -> seen.add(u));
            if (!isUniqueValues) {
                returnError("RequestError", ChecklistUtils.DUPLICATE_ITEMS_MSG);
            }
        }
        final Checklist result;
        if (updateMode) {
            // Only editChecklist passes true for updateMode, and it passes an
            // EditAdminChecklistRequest, so this cast depends on that caller.
            result = getAndValidateExistingChecklist((HasId) request);
            // A clash matters only for an enabled checklist whose title actually changes; for
            // example, renaming enabled "A" to "B" while another enabled "B" exists is reported.
            if (result.isEnabled() && !Objects.equals(result.getTitle(), request.getTitle()) &&
                    getEngine().doesEnabledChecklistNameAlreadyExist(request.getTitle())) {
                returnError("RequestError", ChecklistUtils.TWO_ENABLED_WITH_THE_SAME_TITLE_MSG);
            }
            result.setTitle(request.getTitle());
            result.setDescription(request.getDescription());
        } else {
            // The checklist is created with no items, and the items from the request are attached
            // by the following step.
            result = getEngine().checklistCreate(request.getTitle(), request.getDescription(), Collections.EMPTY_LIST);
        }
        if (request.getChecklistItems() != null) {
            getEngine().setItemsForChecklist(result, request.getChecklistItems());
        }
        if (request.getCustomFieldIds() != null) {
            // Collectors.toMap throws IllegalStateException if two field descriptions share an id.
            Map<Integer, MetaDataDescription> customFieldMap = getEngine().metaDataDescriptionsForCategory("AdminChecklistFields", true).stream().collect(Collectors.toMap(EngineObjectBase::getId, Function.identity()));
            // An id with no matching field maps to null; for example, ids 3 and 9 with only field
            // 3 known give a list holding field 3 and null.
            List<MetaDataDescription> customFields = request.getCustomFieldIds().stream().map(k -> customFieldMap.get(k)).collect(Collectors.toList());
            if (customFields.contains(null)) {
                returnError("RequestError", "Unknown custom field ID");
            }
            result.setMetaDataFieldDescriptions(customFields);
        }
        // Everything is saved in one call here, whereas changeChecklistStatus saves just the one
        // checklist.
        getEngine().saveAll();
        return ConvertUtilityAdmin.convertToAdminChecklist(result);
    }

}
