/*
 * Links a review, by its Integer reviewId, to an entry in a remote system. It carries that entry's
 * id, title, status and url together with the ReviewRemoteSystem it belongs to. ReviewSummary
 * keeps a list of these.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

public class ReviewRemoteSystemItem {
    private Integer id;
    private ReviewRemoteSystem remoteSystem;
    private Integer reviewId;
    private String status;
    private String title;
    /**
     * url and status are raw strings with no format or scheme check. Any text, empty or not, comes
     * back from the getters unchanged.
     */
    private String url;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ReviewRemoteSystem getRemoteSystem() {
        return remoteSystem;
    }

    public void setRemoteSystem(ReviewRemoteSystem remoteSystem) {
        this.remoteSystem = remoteSystem;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
