/*
 * Describes how one file compares between two versions: a change type string, a numeric compare
 * type with its text description, and the current and previous version ids. Instances are filled
 * through setters and collected into the compare response list.
 */
package com.welvitro.collaborator.json.interfaces.diffviewer;

public class FilesCompareInformation {
    private String changeType;
    /**
     * The code and its description are independent fields, and this class does not keep them in
     * step.
     */
    private Integer compareType;
    private String compareTypeDescription;
    private Integer currentVersionId;
    /**
     * An Integer wrapper; reading it into an int while it is unset throws NullPointerException.
     */
    private Integer previousVersionId;

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public Integer getCompareType() {
        return compareType;
    }

    public void setCompareType(Integer compareType) {
        this.compareType = compareType;
    }

    public String getCompareTypeDescription() {
        return compareTypeDescription;
    }

    public void setCompareTypeDescription(String compareTypeDescription) {
        this.compareTypeDescription = compareTypeDescription;
    }

    public Integer getCurrentVersionId() {
        return currentVersionId;
    }

    public void setCurrentVersionId(Integer currentVersionId) {
        this.currentVersionId = currentVersionId;
    }

    public Integer getPreviousVersionId() {
        return previousVersionId;
    }

    public void setPreviousVersionId(Integer previousVersionId) {
        this.previousVersionId = previousVersionId;
    }
}
