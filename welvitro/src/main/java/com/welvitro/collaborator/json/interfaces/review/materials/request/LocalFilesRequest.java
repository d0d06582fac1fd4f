/*
 * Read-only request naming a review id and a host GUID, filled by reflection.
 */
package com.welvitro.collaborator.json.interfaces.review.materials.request;

public class LocalFilesRequest {
    private String hostGuid;
    private Integer reviewId;

    public String getHostGuid() {
        return hostGuid;
    }

    public Integer getReviewId() {
        return reviewId;
    }
}
