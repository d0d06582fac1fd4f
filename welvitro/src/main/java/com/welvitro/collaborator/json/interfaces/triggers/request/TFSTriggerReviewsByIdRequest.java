/*
 * Same shape as the SVN request but with a review id in place of a changelist id; values are
 * read-only.
 */
package com.welvitro.collaborator.json.interfaces.triggers.request;

import java.util.List;

public class TFSTriggerReviewsByIdRequest {
    private List<String> paths;
    private Integer reviewId;
    private String userGuid;

    public List<String> getPaths() {
        return paths;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public String getUserGuid() {
        return userGuid;
    }
}
