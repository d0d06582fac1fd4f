/*
 * Carries only the id of a checklist, read through HasId; the field has no setter.
 */
package com.welvitro.collaborator.json.interfaces.checklist.request;

import com.welvitro.collaborator.json.interfaces.HasId;

public class ChangeStatusAdminChecklistRequest implements HasId {
    private Integer id;

    public Integer getId() {
        return id;
    }
}
