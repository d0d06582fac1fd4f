/*
 * Carries the fields for creating a review template: name and description, checklists, custom
 * fields for reviews, defects and participants, remote system links, a role, automatic links given
 * only by id, and Boolean switches for reject reasons, comments and remote links. Only description
 * has a setter; every other value can be read but not changed through the class.
 * EditAdminTemplateRequest extends it and adds an id.
 */
package com.welvitro.collaborator.json.interfaces.template.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomField;
import com.welvitro.collaborator.json.interfaces.role.response.AdminRole;
import com.welvitro.collaborator.json.interfaces.template.response.AdminRemoteSystemLink;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplateChecklist;
import java.util.List;

public class CreateAdminTemplateRequest {
    private List<AdminTemplateChecklist> adminChecklists;
    /**
     * Automatic links are given by id alone here, unlike the full link objects AdminTemplate
     * holds.
     */
    private List<HasId> automaticLinks;
    private List<AdminCustomField> defectCustomFields;
    private String description;
    private String name;
    private List<AdminCustomField> participantCustomFields;
    private List<AdminRemoteSystemLink> remoteSystemLinks;
    private List<AdminCustomField> reviewCustomFields;
    private AdminRole role;
    private Boolean useReviewRejectReason;
    private Boolean commentsAfterDeadlineEnabled;
    private Boolean commentsDuringReworkEnabled;
    private Boolean remoteSystemLinksEnabled;

    public List<AdminTemplateChecklist> getAdminChecklists() {
        return adminChecklists;
    }

    public List<HasId> getAutomaticLinks() {
        return automaticLinks;
    }

    public List<AdminCustomField> getDefectCustomFields() {
        return defectCustomFields;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The only setter in the class, so description is the one value callers can overwrite after
     * the request is built.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public List<AdminCustomField> getParticipantCustomFields() {
        return participantCustomFields;
    }

    public List<AdminRemoteSystemLink> getRemoteSystemLinks() {
        return remoteSystemLinks;
    }

    public List<AdminCustomField> getReviewCustomFields() {
        return reviewCustomFields;
    }

    public AdminRole getRole() {
        return role;
    }

    public Boolean getUseReviewRejectReason() {
        return useReviewRejectReason;
    }

    /**
     * Jackson picks up is-prefixed getters by default only when they return primitive boolean, so
     * this annotation is what exposes the Boolean under this JSON name; the next two getters rely
     * on the same.
     */
    @JsonProperty("commentsAfterDeadlineEnabled")
    public Boolean isCommentsAfterDeadlineEnabled() {
        return commentsAfterDeadlineEnabled;
    }

    @JsonProperty("commentsDuringReworkEnabled")
    public Boolean isCommentsDuringReworkEnabled() {
        return commentsDuringReworkEnabled;
    }

    @JsonProperty("remoteSystemLinksEnabled")
    public Boolean isRemoteSystemLinksEnabled() {
        return remoteSystemLinksEnabled;
    }
}
