/*
 * Wraps the list of checklists in one object; the list is null until setChecklists is called.
 */
package com.welvitro.collaborator.json.interfaces.checklist.response;

import java.util.List;

public class AdminChecklistsResponse {
    private List<AdminChecklist> checklists;

    public List<AdminChecklist> getChecklists() {
        return checklists;
    }

    public void setChecklists(List<AdminChecklist> checklists) {
        this.checklists = checklists;
    }
}
