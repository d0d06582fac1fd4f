/*
 * Holds one review template as a mutable bean: an id, name and description, several on/off flags,
 * and lists of automatic links, custom field settings and role settings, each read and replaced
 * through a matching getter and setter. Every flag is a Boolean wrapper, so null is a third state
 * besides true and false, and a caller that unboxes one into boolean must handle it. No method
 * checks or copies anything: setters store the reference they are given and getters return that
 * same object. ReviewTemplateResponse gathers these templates into one list.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.AutomaticLink;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettings;
import com.welvitro.collaborator.json.interfaces.systemadmin.RoleSettings;
import java.util.List;

public class ReviewTemplate {
    private Boolean active;
    private List<AutomaticLink> automaticLinks;
    private Boolean commentsAfterDeadline;
    private Boolean commentsDuringRework;
    /**
     * Defect, participant and review custom fields all use the same CustomFieldSettings type; only
     * the field a setting is stored in says which set it belongs to.
     */
    private List<CustomFieldSettings> defectCustomFields;
    private String description;
    /**
     * Integer rather than int, so an id that was never set reads as null, not 0.
     */
    private Integer id;
    private String name;
    private List<CustomFieldSettings> participantCustomFields;
    private Boolean remoteSystemLinksEnabled;
    private List<CustomFieldSettings> reviewCustomFields;
    private List<RoleSettings> roles;
    private Boolean usedByDefault;

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this template; the
     * same holds for every list getter in this class.
     */
    public List<AutomaticLink> getAutomaticLinks() {
        return automaticLinks;
    }

    public void setAutomaticLinks(List<AutomaticLink> automaticLinks) {
        this.automaticLinks = automaticLinks;
    }

    public Boolean getCommentsAfterDeadline() {
        return commentsAfterDeadline;
    }

    public void setCommentsAfterDeadline(Boolean commentsAfterDeadline) {
        this.commentsAfterDeadline = commentsAfterDeadline;
    }

    public Boolean getCommentsDuringRework() {
        return commentsDuringRework;
    }

    public void setCommentsDuringRework(Boolean commentsDuringRework) {
        this.commentsDuringRework = commentsDuringRework;
    }

    public List<CustomFieldSettings> getDefectCustomFields() {
        return defectCustomFields;
    }

    public void setDefectCustomFields(List<CustomFieldSettings> defectCustomFields) {
        this.defectCustomFields = defectCustomFields;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CustomFieldSettings> getParticipantCustomFields() {
        return participantCustomFields;
    }

    public void setParticipantCustomFields(List<CustomFieldSettings> participantCustomFields) {
        this.participantCustomFields = participantCustomFields;
    }

    public Boolean getRemoteSystemLinksEnabled() {
        return remoteSystemLinksEnabled;
    }

    public void setRemoteSystemLinksEnabled(Boolean remoteSystemLinksEnabled) {
        this.remoteSystemLinksEnabled = remoteSystemLinksEnabled;
    }

    public List<CustomFieldSettings> getReviewCustomFields() {
        return reviewCustomFields;
    }

    public void setReviewCustomFields(List<CustomFieldSettings> reviewCustomFields) {
        this.reviewCustomFields = reviewCustomFields;
    }

    public List<RoleSettings> getRoles() {
        return roles;
    }

    public void setRoles(List<RoleSettings> roles) {
        this.roles = roles;
    }

    public Boolean getUsedByDefault() {
        return usedByDefault;
    }

    public void setUsedByDefault(Boolean usedByDefault) {
        this.usedByDefault = usedByDefault;
    }
}
