/*
 * Represents a review template as returned to clients: id, name and description, its checklists
 * with default and mandatory flags, full automatic link objects, custom fields split by review,
 * defect and participant, remote system links with a switch enabling them, a role, and Boolean
 * switches for reject reasons and for comments after the deadline or during rework. It matches
 * CreateAdminTemplateRequest plus an id, but here every field has a public getter and setter, and
 * the Boolean switches use get-prefixed getters, so they need no annotations.
 * AdminTemplatesResponse wraps a list of these.
 */
package com.welvitro.collaborator.json.interfaces.template.response;

import com.welvitro.collaborator.json.interfaces.automaticlink.response.AdminAutomaticLink;
import com.welvitro.collaborator.json.interfaces.customfield.response.AdminCustomField;
import com.welvitro.collaborator.json.interfaces.role.response.AdminRole;
import java.util.List;

public class AdminTemplate {
    /**
     * Each entry is a checklist plus this template's default and mandatory flags for it; see
     * AdminTemplateChecklist.
     */
    private List<AdminTemplateChecklist> adminChecklists;
    /**
     * Full link objects, whereas the creation request lists automatic links only as ids.
     */
    private List<AdminAutomaticLink> automaticLinks;
    /**
     * All Boolean switches are boxed, so each can be null as well as true or false; unboxing a
     * null throws NullPointerException.
     */
    private Boolean commentsAfterDeadlineEnabled;
    private Boolean commentsDuringReworkEnabled;
    /**
     * The three custom field lists share one element type and differ only by where the fields
     * apply: defects, participants or the review itself.
     */
    private List<AdminCustomField> defectCustomFields;
    private String description;
    private Integer id;
    private String name;
    private List<AdminCustomField> participantCustomFields;
    private List<AdminRemoteSystemLink> remoteSystemLinks;
    /**
     * Stored apart from remoteSystemLinks; nothing in this class makes one depend on the other.
     */
    private Boolean remoteSystemLinksEnabled;
    private List<AdminCustomField> reviewCustomFields;
    private AdminRole role;
    private Boolean useReviewRejectReason;

    public List<AdminTemplateChecklist> getAdminChecklists() {
        return adminChecklists;
    }

    public void setAdminChecklists(List<AdminTemplateChecklist> adminChecklists) {
        this.adminChecklists = adminChecklists;
    }

    public List<AdminAutomaticLink> getAutomaticLinks() {
        return automaticLinks;
    }

    public void setAutomaticLinks(List<AdminAutomaticLink> automaticLinks) {
        this.automaticLinks = automaticLinks;
    }

    public Boolean getCommentsAfterDeadlineEnabled() {
        return commentsAfterDeadlineEnabled;
    }

    public void setCommentsAfterDeadlineEnabled(Boolean commentsAfterDeadlineEnabled) {
        this.commentsAfterDeadlineEnabled = commentsAfterDeadlineEnabled;
    }

    public Boolean getCommentsDuringReworkEnabled() {
        return commentsDuringReworkEnabled;
    }

    public void setCommentsDuringReworkEnabled(Boolean commentsDuringReworkEnabled) {
        this.commentsDuringReworkEnabled = commentsDuringReworkEnabled;
    }

    public List<AdminCustomField> getDefectCustomFields() {
        return defectCustomFields;
    }

    public void setDefectCustomFields(List<AdminCustomField> defectCustomFields) {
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

    public List<AdminCustomField> getParticipantCustomFields() {
        return participantCustomFields;
    }

    public void setParticipantCustomFields(List<AdminCustomField> participantCustomFields) {
        this.participantCustomFields = participantCustomFields;
    }

    public List<AdminRemoteSystemLink> getRemoteSystemLinks() {
        return remoteSystemLinks;
    }

    public void setRemoteSystemLinks(List<AdminRemoteSystemLink> remoteSystemLinks) {
        this.remoteSystemLinks = remoteSystemLinks;
    }

    public Boolean getRemoteSystemLinksEnabled() {
        return remoteSystemLinksEnabled;
    }

    public void setRemoteSystemLinksEnabled(Boolean remoteSystemLinksEnabled) {
        this.remoteSystemLinksEnabled = remoteSystemLinksEnabled;
    }

    public List<AdminCustomField> getReviewCustomFields() {
        return reviewCustomFields;
    }

    public void setReviewCustomFields(List<AdminCustomField> reviewCustomFields) {
        this.reviewCustomFields = reviewCustomFields;
    }

    public AdminRole getRole() {
        return role;
    }

    public void setRole(AdminRole role) {
        this.role = role;
    }

    public Boolean getUseReviewRejectReason() {
        return useReviewRejectReason;
    }

    public void setUseReviewRejectReason(Boolean useReviewRejectReason) {
        this.useReviewRejectReason = useReviewRejectReason;
    }
}
