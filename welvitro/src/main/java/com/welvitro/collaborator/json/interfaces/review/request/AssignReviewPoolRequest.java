/*
 * Read-only request holding a single Assignment for one review id; AssignmentsRequest carries a
 * list instead.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.response.Assignment;

public class AssignReviewPoolRequest {
    private Assignment assignment;
    private Integer reviewId;

    public Assignment getAssignment() {
        return assignment;
    }

    public Integer getReviewId() {
        return reviewId;
    }
}
