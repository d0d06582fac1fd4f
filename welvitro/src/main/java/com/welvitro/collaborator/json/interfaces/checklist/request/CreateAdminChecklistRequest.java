/*
 * Request with a checklist's title, description, items and the ids of its custom fields; it has
 * getters only, and each list is null when absent.
 */
package com.welvitro.collaborator.json.interfaces.checklist.request;

import java.util.List;

public class CreateAdminChecklistRequest {
    private List<String> checklistItems;
    private List<Integer> customFieldIds;
    private String description;
    private String title;

    public List<String> getChecklistItems() {
        return checklistItems;
    }

    public List<Integer> getCustomFieldIds() {
        return customFieldIds;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }
}
