/*
 * Mutable view of one file in a review, bundling what a client needs to show it and act on it:
 * version lists, default version ids to compare, conversations, contributors, SCM details, defect
 * custom field settings and automatic links. Permissions appear twice, once as
 * allowsNewConversations and again as four whyNotAllowed strings, one per action. Every field is
 * an object or list reference that starts null, and each setter stores what it is given without
 * copying or checking it.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.AutomaticLink;
import com.welvitro.collaborator.json.interfaces.review.Contributor;
import com.welvitro.collaborator.json.interfaces.review.Scm;
import com.welvitro.collaborator.json.interfaces.review.conversation.Conversation;
import com.welvitro.collaborator.json.interfaces.review.materials.ReviewVersion;
import com.welvitro.collaborator.json.interfaces.review.materials.Version;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettings;
import java.util.List;

public class ReviewFile {
    /**
     * Boxed, so null is a third state beside true and false, and a reader has to decide what null
     * means.
     */
    private Boolean allowsNewConversations;
    /**
     * automaticLinks and contributors stay null until set, so callers must check for null before
     * iterating.
     */
    private List<AutomaticLink> automaticLinks;
    private String changeType;
    private List<Contributor> contributors;
    private List<Conversation> conversations;
    /**
     * defaultPrevVersionId and defaultVersionId are plain ids; nothing here checks that they
     * appear in versions or upstreamVersions.
     */
    private Integer defaultPrevVersionId;
    private Integer defaultVersionId;
    /**
     * Settings from the systemadmin package that describe defect custom fields, unlike the
     * CustomField values used in review requests.
     */
    private List<CustomFieldSettings> defectCustomFields;
    private String name;
    /**
     * Held apart from the conversations list, so a reader who wants every conversation must check
     * both.
     */
    private Conversation overallConversation;
    /**
     * An Integer with no unit stated here; null means none was sent.
     */
    private Integer refreshInterval;
    private Integer reviewId;
    /**
     * Despite the name, this holds full ReviewVersion objects, each possibly chained to its base
     * version, not bare ids.
     */
    private List<ReviewVersion> reviewPathVersionIds;
    /**
     * A single Scm object for the whole file, not one per version.
     */
    private Scm scm;
    /**
     * Kept apart from versions below. Both use the same Version bean, so only the list a version
     * sits in tells them apart.
     */
    private List<Version> upstreamVersions;
    private List<Version> versions;
    /**
     * Each whyNotAllowed string is independent text; nothing here decides whether null means the
     * action is allowed.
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

    public List<AutomaticLink> getAutomaticLinks() {
        return automaticLinks;
    }

    public void setAutomaticLinks(List<AutomaticLink> automaticLinks) {
        this.automaticLinks = automaticLinks;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public List<Contributor> getContributors() {
        return contributors;
    }

    public void setContributors(List<Contributor> contributors) {
        this.contributors = contributors;
    }

    public List<Conversation> getConversations() {
        return conversations;
    }

    public void setConversations(List<Conversation> conversations) {
        this.conversations = conversations;
    }

    public Integer getDefaultPrevVersionId() {
        return defaultPrevVersionId;
    }

    public void setDefaultPrevVersionId(Integer defaultPrevVersionId) {
        this.defaultPrevVersionId = defaultPrevVersionId;
    }

    public Integer getDefaultVersionId() {
        return defaultVersionId;
    }

    public void setDefaultVersionId(Integer defaultVersionId) {
        this.defaultVersionId = defaultVersionId;
    }

    public List<CustomFieldSettings> getDefectCustomFields() {
        return defectCustomFields;
    }

    public void setDefectCustomFields(List<CustomFieldSettings> defectCustomFields) {
        this.defectCustomFields = defectCustomFields;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object.
     */
    public List<ReviewVersion> getReviewPathVersionIds() {
        return reviewPathVersionIds;
    }

    public void setReviewPathVersionIds(List<ReviewVersion> reviewPathVersionIds) {
        this.reviewPathVersionIds = reviewPathVersionIds;
    }

    public Scm getScm() {
        return scm;
    }

    public void setScm(Scm scm) {
        this.scm = scm;
    }

    public List<Version> getUpstreamVersions() {
        return upstreamVersions;
    }

    public void setUpstreamVersions(List<Version> upstreamVersions) {
        this.upstreamVersions = upstreamVersions;
    }

    public List<Version> getVersions() {
        return versions;
    }

    public void setVersions(List<Version> versions) {
        this.versions = versions;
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
