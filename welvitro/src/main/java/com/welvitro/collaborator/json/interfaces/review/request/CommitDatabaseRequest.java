/*
 * Read-only request carrying one aborted flag, which is null when absent.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class CommitDatabaseRequest {
    private Boolean aborted;

    public Boolean getAborted() {
        return aborted;
    }
}
