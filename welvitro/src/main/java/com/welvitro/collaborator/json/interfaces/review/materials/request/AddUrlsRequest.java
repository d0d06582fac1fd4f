/*
 * Read-only request carrying a list of URL strings and a comment for one review; only reflection
 * fills it.
 */
package com.welvitro.collaborator.json.interfaces.review.materials.request;

import java.util.List;

public class AddUrlsRequest {
    private String comment;
    private Integer reviewId;
    private List<String> urls;

    public String getComment() {
        return comment;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public List<String> getUrls() {
        return urls;
    }
}
