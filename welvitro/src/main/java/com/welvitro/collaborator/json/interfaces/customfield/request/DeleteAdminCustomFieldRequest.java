/*
 * Carries only the id of the custom field to delete, or null if the input leaves it out.
 */
package com.welvitro.collaborator.json.interfaces.customfield.request;

public class DeleteAdminCustomFieldRequest {
    private Integer id;

    public Integer getId() {
        return id;
    }
}
