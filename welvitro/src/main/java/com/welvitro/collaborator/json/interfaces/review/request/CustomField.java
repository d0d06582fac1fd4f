/*
 * One named custom field with its values, used in BaseReview's four field lists.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import java.util.Collection;

public class CustomField {
    private String name;
    private Integer reviewChecklistItemId;
    private String user;
    /**
     * A Collection, so one field may hold several values; only name and value have setters.
     */
    private Collection<String> value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getReviewChecklistItemId() {
        return reviewChecklistItemId;
    }

    public String getUser() {
        return user;
    }

    public Collection<String> getValue() {
        return value;
    }

    public void setValue(Collection<String> value) {
        this.value = value;
    }
}
