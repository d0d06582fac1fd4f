/*
 * Describes one defect with its review id, defect id, name and external name, state, text,
 * location text, outdated flag, creation date text and creator details. Creator details and
 * user-defined fields are free-form string maps, and every field is nullable and replaced
 * wholesale by its setter.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

import java.util.Map;

public class DefectInfo {
    private String creationDate;
    private Map<String,String> creatorInfo;
    private Integer defectId;
    private String externalName;
    private String location;
    private String name;
    private Boolean outdated;
    private Integer reviewId;
    /**
     * Defect state is an unchecked string here, not an enum.
     */
    private String state;
    private String text;
    /**
     * Stored and returned as the same map object the caller supplied, with no copy, so later
     * changes to that map show through this getter; keys and values are both strings, so any typed
     * value must be parsed by the reader.
     */
    private Map<String,String> userDefinedFields;

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public Map<String,String> getCreatorInfo() {
        return creatorInfo;
    }

    public void setCreatorInfo(Map<String,String> creatorInfo) {
        this.creatorInfo = creatorInfo;
    }

    public Integer getDefectId() {
        return defectId;
    }

    public void setDefectId(Integer defectId) {
        this.defectId = defectId;
    }

    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getOutdated() {
        return outdated;
    }

    public void setOutdated(Boolean outdated) {
        this.outdated = outdated;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Map<String,String> getUserDefinedFields() {
        return userDefinedFields;
    }

    public void setUserDefinedFields(Map<String,String> userDefinedFields) {
        this.userDefinedFields = userDefinedFields;
    }
}
