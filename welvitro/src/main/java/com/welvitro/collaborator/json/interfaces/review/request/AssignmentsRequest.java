/*
 * Read-only request carrying a list of Assignment entries, each with a user, pool GUID and role,
 * for one review id.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.response.Assignment;
import java.util.List;

public class AssignmentsRequest {
    private List<Assignment> assignments;
    private Integer reviewId;

    public List<Assignment> getAssignments() {
        return assignments;
    }

    public Integer getReviewId() {
        return reviewId;
    }
}
