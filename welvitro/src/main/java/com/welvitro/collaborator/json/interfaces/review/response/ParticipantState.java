/*
 * Mutable pairing of a review participant id with its state. The state is free text rather than an
 * enum, so any string is accepted.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

public class ParticipantState {
    private Integer reviewParticipantId;
    private String state;

    public Integer getReviewParticipantId() {
        return reviewParticipantId;
    }

    public void setReviewParticipantId(Integer reviewParticipantId) {
        this.reviewParticipantId = reviewParticipantId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
