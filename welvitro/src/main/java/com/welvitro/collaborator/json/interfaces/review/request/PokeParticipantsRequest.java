/*
 * Read-only request listing participants and pool participants for one review id. The two lists
 * are separate, and either may be null or empty.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import java.util.List;

public class PokeParticipantsRequest {
    private List<String> participants;
    private List<String> poolParticipants;
    private Integer reviewId;

    public List<String> getParticipants() {
        return participants;
    }

    public List<String> getPoolParticipants() {
        return poolParticipants;
    }

    public Integer getReviewId() {
        return reviewId;
    }
}
