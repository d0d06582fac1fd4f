/*
 * Mutable response holding a list of ReviewRemoteSystem entries, null until setRemoteSystems is
 * called.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.List;

public class RemoteSystemsResponse {
    private List<ReviewRemoteSystem> remoteSystems;

    public List<ReviewRemoteSystem> getRemoteSystems() {
        return remoteSystems;
    }

    public void setRemoteSystems(List<ReviewRemoteSystem> remoteSystems) {
        this.remoteSystems = remoteSystems;
    }
}
