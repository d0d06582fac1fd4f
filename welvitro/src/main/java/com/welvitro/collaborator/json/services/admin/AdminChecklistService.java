/*
 * Create, edit, enable and disable each return the resulting AdminChecklist, so a caller gets the
 * new state without a second read. Enable and disable share ChangeStatusAdminChecklistRequest. No
 * delete is declared.
 */
package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.checklist.request.ChangeStatusAdminChecklistRequest;
import com.welvitro.collaborator.json.interfaces.checklist.request.CreateAdminChecklistRequest;
import com.welvitro.collaborator.json.interfaces.checklist.request.EditAdminChecklistRequest;
import com.welvitro.collaborator.json.interfaces.checklist.response.AdminChecklist;
import com.welvitro.collaborator.json.interfaces.checklist.response.AdminChecklistsResponse;

/**
 * Administration of checklists.
 */
public interface AdminChecklistService {
    AdminChecklistsResponse getChecklists();

    AdminChecklist createChecklist(CreateAdminChecklistRequest request);

    AdminChecklist editChecklist(EditAdminChecklistRequest request);

    AdminChecklist enableChecklist(ChangeStatusAdminChecklistRequest request);

    AdminChecklist disableChecklist(ChangeStatusAdminChecklistRequest request);
}
