/*
 * Asks for pin positions by review id, version id, page and pin number; it extends no location
 * class and has no setters, so its fields are filled only reflectively.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

public class PinCoordinateRequest {
    private Integer page;
    private Integer pinNumber;
    private Integer reviewId;
    private Integer versionId;

    public Integer getPage() {
        return page;
    }

    public Integer getPinNumber() {
        return pinNumber;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public Integer getVersionId() {
        return versionId;
    }
}
