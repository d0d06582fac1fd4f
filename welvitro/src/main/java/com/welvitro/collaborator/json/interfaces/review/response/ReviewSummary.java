/*
 * Gathers the full picture of one review in one object: general info, moving-on state,
 * participants, contributors, defect log entries, checklists, remote system items, source
 * materials, the overall conversation and review-level reason strings. It only nests other holders
 * and computes nothing. Whatever fills it therefore decides how the parts agree, for example
 * whether reviewId matches the reviewId of each remote system item.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.Contributor;
import com.welvitro.collaborator.json.interfaces.review.ReviewChecklist;
import com.welvitro.collaborator.json.interfaces.review.TemplateChecklist;
import com.welvitro.collaborator.json.interfaces.review.conversation.Conversation;
import java.util.List;

public class ReviewSummary {
    /**
     * allowsNewConversations, commitTodo and openDefects are boxed Booleans that stay null until
     * set. A test like if (summary.getOpenDefects()) throws NullPointerException in that case,
     * while Boolean.TRUE.equals handles null.
     */
    private Boolean allowsNewConversations;
    private Boolean commitTodo;
    private List<Contributor> contributors;
    /**
     * Every list field here starts null, not empty, unlike ReviewParticipantsResponse. Loops over
     * a getter result must guard against null, and a list that is set is stored by reference.
     */
    private List<DefectLogEntry> defectLogEntrys;
    /**
     * generalInfo has its own title, while name and reviewId sit directly on this class. Nothing
     * keeps name in step with generalInfo's title.
     */
    private ReviewGeneralInfo generalInfo;
    private String name;
    private Boolean openDefects;
    private Conversation overallConversation;
    /**
     * Boxed Integer with no unit, range or default defined here. Zero, negative and null values
     * are all stored as given.
     */
    private Integer refreshInterval;
    private List<ReviewRemoteSystemItem> remoteSystemItems;
    /**
     * reviewChecklists and templateChecklists are separate lists of different types. Nothing here
     * links an entry in one to an entry in the other.
     */
    private List<ReviewChecklist> reviewChecklists;
    private Integer reviewId;
    /**
     * reviewMovingOn has its own phase and signatureStatus, and each ReviewParticipant has a
     * signatureStatus too. These are independent fields, so updating one does not touch the
     * others.
     */
    private ReviewMovingOn reviewMovingOn;
    private List<ReviewParticipant> reviewParticipants;
    private List<ScmMaterials> scmMaterials;
    private List<TemplateChecklist> templateChecklists;
    /**
     * These four reason strings sit beside the ones in ReviewParticipant and ReviewGeneralInfo. No
     * method merges or checks them against each other.
     */
    private String whyNotAllowedToCreateComment;
    private String whyNotAllowedToCreateDefect;
    private String whyNotAllowedToMarkRead;
    private String whyNotAllowedToUploadContent;

    public Boolean getAllowsNewConversations() {
        return allowsNewConversations;
    }

    public void setAllowsNewConversations(Boolean allowsNewConversations) {
        this.allowsNewConversations = allowsNewConversations;
    }

    public Boolean getCommitTodo() {
        return commitTodo;
    }

    public void setCommitTodo(Boolean commitTodo) {
        this.commitTodo = commitTodo;
    }

    public List<Contributor> getContributors() {
        return contributors;
    }

    public void setContributors(List<Contributor> contributors) {
        this.contributors = contributors;
    }

    public List<DefectLogEntry> getDefectLogEntrys() {
        return defectLogEntrys;
    }

    public void setDefectLogEntrys(List<DefectLogEntry> defectLogEntrys) {
        this.defectLogEntrys = defectLogEntrys;
    }

    public ReviewGeneralInfo getGeneralInfo() {
        return generalInfo;
    }

    public void setGeneralInfo(ReviewGeneralInfo generalInfo) {
        this.generalInfo = generalInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getOpenDefects() {
        return openDefects;
    }

    public void setOpenDefects(Boolean openDefects) {
        this.openDefects = openDefects;
    }

    public Conversation getOverallConversation() {
        return overallConversation;
    }

    public void setOverallConversation(Conversation overallConversation) {
        this.overallConversation = overallConversation;
    }

    public Integer getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(Integer refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public List<ReviewRemoteSystemItem> getRemoteSystemItems() {
        return remoteSystemItems;
    }

    public void setRemoteSystemItems(List<ReviewRemoteSystemItem> remoteSystemItems) {
        this.remoteSystemItems = remoteSystemItems;
    }

    public List<ReviewChecklist> getReviewChecklists() {
        return reviewChecklists;
    }

    public void setReviewChecklists(List<ReviewChecklist> reviewChecklists) {
        this.reviewChecklists = reviewChecklists;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public ReviewMovingOn getReviewMovingOn() {
        return reviewMovingOn;
    }

    public void setReviewMovingOn(ReviewMovingOn reviewMovingOn) {
        this.reviewMovingOn = reviewMovingOn;
    }

    public List<ReviewParticipant> getReviewParticipants() {
        return reviewParticipants;
    }

    public void setReviewParticipants(List<ReviewParticipant> reviewParticipants) {
        this.reviewParticipants = reviewParticipants;
    }

    public List<ScmMaterials> getScmMaterials() {
        return scmMaterials;
    }

    public void setScmMaterials(List<ScmMaterials> scmMaterials) {
        this.scmMaterials = scmMaterials;
    }

    public List<TemplateChecklist> getTemplateChecklists() {
        return templateChecklists;
    }

    public void setTemplateChecklists(List<TemplateChecklist> templateChecklists) {
        this.templateChecklists = templateChecklists;
    }

    public String getWhyNotAllowedToCreateComment() {
        return whyNotAllowedToCreateComment;
    }

    public void setWhyNotAllowedToCreateComment(String whyNotAllowedToCreateComment) {
        this.whyNotAllowedToCreateComment = whyNotAllowedToCreateComment;
    }

    public String getWhyNotAllowedToCreateDefect() {
        return whyNotAllowedToCreateDefect;
    }

    public void setWhyNotAllowedToCreateDefect(String whyNotAllowedToCreateDefect) {
        this.whyNotAllowedToCreateDefect = whyNotAllowedToCreateDefect;
    }

    public String getWhyNotAllowedToMarkRead() {
        return whyNotAllowedToMarkRead;
    }

    public void setWhyNotAllowedToMarkRead(String whyNotAllowedToMarkRead) {
        this.whyNotAllowedToMarkRead = whyNotAllowedToMarkRead;
    }

    public String getWhyNotAllowedToUploadContent() {
        return whyNotAllowedToUploadContent;
    }

    public void setWhyNotAllowedToUploadContent(String whyNotAllowedToUploadContent) {
        this.whyNotAllowedToUploadContent = whyNotAllowedToUploadContent;
    }
}
