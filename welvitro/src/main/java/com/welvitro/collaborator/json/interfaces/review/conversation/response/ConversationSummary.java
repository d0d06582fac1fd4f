/*
 * Summarises one conversation: a flag for whether it holds a user comment, the first entry id, the
 * current and origin locators, origin version id, participant states, a state string and an unread
 * flag. Every field is nullable and replaced by its setter, and the participant list is kept by
 * reference.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.Locator;
import com.welvitro.collaborator.json.interfaces.review.response.ParticipantState;
import java.util.List;

public class ConversationSummary {
    private Boolean containsUserComment;
    private Integer firstEntryId;
    /**
     * locator and originLocator are separate objects, so the current position can differ from
     * where the thread started in originVersionId; nothing here keeps them in step.
     */
    private Locator locator;
    private Locator originLocator;
    private Integer originVersionId;
    private List<ParticipantState> participantStates;
    private String state;
    /**
     * Boxed flags, so null is distinct from false and unboxing them unchecked throws.
     */
    private Boolean unread;

    public Boolean getContainsUserComment() {
        return containsUserComment;
    }

    public void setContainsUserComment(Boolean containsUserComment) {
        this.containsUserComment = containsUserComment;
    }

    public Integer getFirstEntryId() {
        return firstEntryId;
    }

    public void setFirstEntryId(Integer firstEntryId) {
        this.firstEntryId = firstEntryId;
    }

    public Locator getLocator() {
        return locator;
    }

    public void setLocator(Locator locator) {
        this.locator = locator;
    }

    public Locator getOriginLocator() {
        return originLocator;
    }

    public void setOriginLocator(Locator originLocator) {
        this.originLocator = originLocator;
    }

    public Integer getOriginVersionId() {
        return originVersionId;
    }

    public void setOriginVersionId(Integer originVersionId) {
        this.originVersionId = originVersionId;
    }

    public List<ParticipantState> getParticipantStates() {
        return participantStates;
    }

    public void setParticipantStates(List<ParticipantState> participantStates) {
        this.participantStates = participantStates;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Boolean getUnread() {
        return unread;
    }

    public void setUnread(Boolean unread) {
        this.unread = unread;
    }
}
