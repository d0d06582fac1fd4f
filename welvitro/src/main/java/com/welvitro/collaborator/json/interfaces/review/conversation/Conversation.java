/*
 * Models one comment thread: its id, the comments and defects in it, the origin locator, origin
 * version id and content MD5, per-version locators, a user thread state and a text about
 * accepting. Lists are stored and returned by reference, so changes made through a getter's result
 * show up here.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

import java.util.List;

public class Conversation {
    private List<CommentSummary> comments;
    private Integer conversationId;
    private List<DefectSummary> defects;
    /**
     * Each entry pairs a version id with a Locator, letting one thread sit at different positions
     * in different versions, while originLocator keeps the position in the version given by
     * originVersionId.
     */
    private List<LocatorByVersion> locators;
    private Locator originLocator;
    /**
     * Held only as the string it was set to; nothing here computes or checks the digest against
     * any content.
     */
    private String originVersionContentMD5;
    private Integer originVersionId;
    private String userThreadState;
    private String whyNotAllowedToAccept;

    public List<CommentSummary> getComments() {
        return comments;
    }

    public void setComments(List<CommentSummary> comments) {
        this.comments = comments;
    }

    public Integer getConversationId() {
        return conversationId;
    }

    public void setConversationId(Integer conversationId) {
        this.conversationId = conversationId;
    }

    public List<DefectSummary> getDefects() {
        return defects;
    }

    public void setDefects(List<DefectSummary> defects) {
        this.defects = defects;
    }

    public List<LocatorByVersion> getLocators() {
        return locators;
    }

    public void setLocators(List<LocatorByVersion> locators) {
        this.locators = locators;
    }

    public Locator getOriginLocator() {
        return originLocator;
    }

    public void setOriginLocator(Locator originLocator) {
        this.originLocator = originLocator;
    }

    public String getOriginVersionContentMD5() {
        return originVersionContentMD5;
    }

    public void setOriginVersionContentMD5(String originVersionContentMD5) {
        this.originVersionContentMD5 = originVersionContentMD5;
    }

    public Integer getOriginVersionId() {
        return originVersionId;
    }

    public void setOriginVersionId(Integer originVersionId) {
        this.originVersionId = originVersionId;
    }

    public String getUserThreadState() {
        return userThreadState;
    }

    public void setUserThreadState(String userThreadState) {
        this.userThreadState = userThreadState;
    }

    public String getWhyNotAllowedToAccept() {
        return whyNotAllowedToAccept;
    }

    public void setWhyNotAllowedToAccept(String whyNotAllowedToAccept) {
        this.whyNotAllowedToAccept = whyNotAllowedToAccept;
    }
}
