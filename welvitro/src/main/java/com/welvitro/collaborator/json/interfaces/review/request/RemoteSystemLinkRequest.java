/*
 * Request that links a review to a remote system by a ref string.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class RemoteSystemLinkRequest {
    /**
     * id has only a getter, so unlike ref, remoteSystemId and reviewId it cannot be set in code
     * and comes only through reflection.
     */
    private Integer id;
    private String ref;
    private Integer remoteSystemId;
    private Integer reviewId;

    public Integer getId() {
        return id;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public Integer getRemoteSystemId() {
        return remoteSystemId;
    }

    public void setRemoteSystemId(Integer remoteSystemId) {
        this.remoteSystemId = remoteSystemId;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }
}
