/*
 * Read-only request for one file version of a review, identified by reviewId and versionId, with
 * client build, client GUID, active flag and update token. ReviewSummaryRequest shares all of
 * these except versionId and adds consolidation methods.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class ReviewFileRequest {
    private Boolean active;
    private Integer clientBuild;
    private String clientGuid;
    private Integer reviewId;
    private String updateToken;
    private Integer versionId;

    public Boolean getActive() {
        return active;
    }

    public Integer getClientBuild() {
        return clientBuild;
    }

    public String getClientGuid() {
        return clientGuid;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public String getUpdateToken() {
        return updateToken;
    }

    public Integer getVersionId() {
        return versionId;
    }
}
