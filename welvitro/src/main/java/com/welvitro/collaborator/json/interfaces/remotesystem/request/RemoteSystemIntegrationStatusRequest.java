/*
 * Pairs a remote system token with a Boolean status that is null when omitted.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

public class RemoteSystemIntegrationStatusRequest {
    private String remoteSystemToken;
    private Boolean status;

    public String getRemoteSystemToken() {
        return remoteSystemToken;
    }

    public Boolean getStatus() {
        return status;
    }
}
