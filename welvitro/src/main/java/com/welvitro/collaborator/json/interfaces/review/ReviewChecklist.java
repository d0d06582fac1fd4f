/*
 * Groups one checklist's id, title and mandatory flag with its items and custom field settings,
 * all held as nullable boxed values and list references. Setters store the given list objects
 * directly and getters return those same objects, so a caller that changes a returned list also
 * changes this checklist's state.
 */
package com.welvitro.collaborator.json.interfaces.review;

import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettings;
import java.util.List;

public class ReviewChecklist {
    private List<CustomFieldSettings> checklistCustomFields;
    private List<ReviewChecklistItem> checklistItems;
    private Integer id;
    private Boolean mandatory;
    private String title;

    public List<CustomFieldSettings> getChecklistCustomFields() {
        return checklistCustomFields;
    }

    public void setChecklistCustomFields(List<CustomFieldSettings> checklistCustomFields) {
        this.checklistCustomFields = checklistCustomFields;
    }

    public List<ReviewChecklistItem> getChecklistItems() {
        return checklistItems;
    }

    public void setChecklistItems(List<ReviewChecklistItem> checklistItems) {
        this.checklistItems = checklistItems;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Returns the boxed flag as stored; it is null until set, so unboxing it in a condition throws
     * NullPointerException.
     */
    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
