/*
 * Inherits every create field and adds an id, so each edit sends a full create payload plus that
 * id.
 */
package com.welvitro.collaborator.json.interfaces.customfield.request;

import com.welvitro.collaborator.json.interfaces.HasId;

public class EditAdminCustomFieldRequest extends CreateAdminCustomFieldRequest implements HasId {
    private Integer id;

    public Integer getId() {
        return id;
    }
}
