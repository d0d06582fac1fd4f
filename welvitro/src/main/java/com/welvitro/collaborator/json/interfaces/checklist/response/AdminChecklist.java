/*
 * Response bean for one checklist, with a getter and setter for each field. Unlike the create and
 * edit requests, it holds full AdminCustomField objects rather than their ids, and it adds the
 * enabled flag.
 */
package com.welvitro.collaborator.json.interfaces.checklist.response;

import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomField;
import java.util.List;

public class AdminChecklist {
    /**
     * The list given to the setter is kept as it is, not copied.
     */
    private List<String> checklistItems;
    private List<AdminCustomField> customFields;
    private String description;
    /**
     * Null until set, which is not the same as false.
     */
    private Boolean enabled;
    private Integer id;
    private String title;

    public List<String> getChecklistItems() {
        return checklistItems;
    }

    public void setChecklistItems(List<String> checklistItems) {
        this.checklistItems = checklistItems;
    }

    public List<AdminCustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<AdminCustomField> customFields) {
        this.customFields = customFields;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
