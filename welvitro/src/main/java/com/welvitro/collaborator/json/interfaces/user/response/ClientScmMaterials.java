/*
 * Groups the material for one review id and token, with files held two ways: nested inside
 * ClientAtomicChangelist entries, or listed directly in clientFiles. Both lists use the same
 * ClientFile type, so a consumer that wants every file has to walk both.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import java.util.List;

public class ClientScmMaterials {
    private List<ClientAtomicChangelist> clientAtomicChangelists;
    private List<ClientFile> clientFiles;
    /**
     * Repeats a review id; the enclosing ClientActionItem holds one as well.
     */
    private Integer reviewId;
    private String token;

    public List<ClientAtomicChangelist> getClientAtomicChangelists() {
        return clientAtomicChangelists;
    }

    public void setClientAtomicChangelists(List<ClientAtomicChangelist> clientAtomicChangelists) {
        this.clientAtomicChangelists = clientAtomicChangelists;
    }

    public List<ClientFile> getClientFiles() {
        return clientFiles;
    }

    public void setClientFiles(List<ClientFile> clientFiles) {
        this.clientFiles = clientFiles;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
