/*
 * Describes a contributor by numeric id, full name and initials, each set separately through
 * setters. Nothing here derives the initials from the full name, so the two can disagree.
 */
package com.welvitro.collaborator.json.interfaces.review;

public class Contributor {
    private String fullName;
    private Integer id;
    private String initials;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }
}
