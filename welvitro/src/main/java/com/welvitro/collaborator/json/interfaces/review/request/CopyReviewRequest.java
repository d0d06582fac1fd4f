/*
 * Read-only request to copy the review with reviewId under a title, with one Boolean for each kind
 * of data to carry over: custom fields, materials, participant custom fields, participants, remote
 * system links and subscriptions.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class CopyReviewRequest {
    private Boolean copyCustomFields;
    private Boolean copyMaterials;
    private Boolean copyParticipantCustomFields;
    private Boolean copyParticipants;
    private Boolean copyRemoteSystemLinks;
    /**
     * The field is spelled copySubcriptions, so its getter and any JSON key derived from it use
     * that spelling.
     */
    private Boolean copySubcriptions;
    private Integer reviewId;
    private String title;

    public Boolean getCopyCustomFields() {
        return copyCustomFields;
    }

    public Boolean getCopyMaterials() {
        return copyMaterials;
    }

    public Boolean getCopyParticipantCustomFields() {
        return copyParticipantCustomFields;
    }

    public Boolean getCopyParticipants() {
        return copyParticipants;
    }

    public Boolean getCopyRemoteSystemLinks() {
        return copyRemoteSystemLinks;
    }

    public Boolean getCopySubcriptions() {
        return copySubcriptions;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public String getTitle() {
        return title;
    }
}
