/*
 * Wraps a list of Assignment entries that starts as an empty ArrayList. getAssignments therefore
 * returns a non-null list until setAssignments is given null.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.ArrayList;
import java.util.List;

public class ReviewParticipantsResponse {
    private List<Assignment> assignments = new ArrayList<>();

    public List<Assignment> getAssignments() {
        return assignments;
    }

    public void setAssignments(List<Assignment> assignments) {
        this.assignments = assignments;
    }
}
