/*
 * There are four kinds of field, each with the same list, create, edit and delete commands. The
 * kind is chosen by which method is called, not by a value in the request, so one
 * CreateAdminCustomFieldRequest shape serves all four creates and one EditAdminCustomFieldRequest
 * all four edits. Create and edit return the resulting AdminCustomField.
 */
package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.customfield.request.CreateAdminCustomFieldRequest;
import com.welvitro.collaborator.json.interfaces.customfield.request.DeleteAdminCustomFieldRequest;
import com.welvitro.collaborator.json.interfaces.customfield.request.EditAdminCustomFieldRequest;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomField;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomFieldsResponse;

/**
 * Administration of review, participant, defect and checklist custom fields.
 */
public interface AdminCustomFieldService {
    /**
     * The list methods take no argument and return an AdminCustomFieldsResponse for their kind.
     */
    AdminCustomFieldsResponse getReviewCustomFields();

    AdminCustomFieldsResponse getParticipantCustomFields();

    AdminCustomFieldsResponse getDefectCustomFields();

    AdminCustomFieldsResponse getChecklistCustomFields();

    AdminCustomField createReviewCustomField(CreateAdminCustomFieldRequest adminCustomFieldRequest);

    AdminCustomField createParticipantCustomField(CreateAdminCustomFieldRequest adminCustomFieldRequest);

    AdminCustomField createDefectCustomField(CreateAdminCustomFieldRequest adminCustomFieldRequest);

    AdminCustomField createChecklistCustomField(CreateAdminCustomFieldRequest adminCustomFieldRequest);

    AdminCustomField editReviewCustomField(EditAdminCustomFieldRequest adminCustomFieldRequest);

    AdminCustomField editParticipantCustomField(EditAdminCustomFieldRequest adminCustomFieldRequest);

    AdminCustomField editDefectCustomField(EditAdminCustomFieldRequest adminCustomFieldRequest);

    AdminCustomField editChecklistCustomField(EditAdminCustomFieldRequest adminCustomFieldRequest);

    /**
     * Deletes return void, so the caller gets back no copy of what was removed.
     */
    void deleteReviewCustomField(DeleteAdminCustomFieldRequest adminCustomFieldRequest);

    void deleteParticipantCustomField(DeleteAdminCustomFieldRequest adminCustomFieldRequest);

    void deleteDefectCustomField(DeleteAdminCustomFieldRequest adminCustomFieldRequest);

    void deleteChecklistCustomField(DeleteAdminCustomFieldRequest adminCustomFieldRequest);
}
