/*
 * Extends the template creation request with an integer id, read through getId, and declares
 * HasId.
 */
package com.welvitro.collaborator.json.interfaces.template.request;

import com.welvitro.collaborator.json.interfaces.HasId;

public class EditAdminTemplateRequest extends CreateAdminTemplateRequest implements HasId {
    private Integer id;

    public Integer getId() {
        return id;
    }
}
