/*
 * Asks for file compare information on one review version and also carries the client build
 * number. It is read-only, and any field the input does not supply is null.
 */
package com.welvitro.collaborator.json.interfaces.diffviewer.request;

public class FilesCompareInformationRequest {
    private Integer clientBuild;
    private Integer reviewId;
    private Integer versionId;

    public Integer getClientBuild() {
        return clientBuild;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public Integer getVersionId() {
        return versionId;
    }
}
