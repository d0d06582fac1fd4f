/*
 * Returns the configured integrations as a list of RemoteSystem objects, each with its id, title,
 * config, token and type. The list is held by reference and is null until set.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.response;

import com.welvitro.collaborator.json.interfaces.remotesystem.RemoteSystem;
import java.util.List;

public class RemoteSystemIntegrationsResponse {
    private List<RemoteSystem> remoteSystemIntegrations;

    public List<RemoteSystem> getRemoteSystemIntegrations() {
        return remoteSystemIntegrations;
    }

    public void setRemoteSystemIntegrations(List<RemoteSystem> remoteSystemIntegrations) {
        this.remoteSystemIntegrations = remoteSystemIntegrations;
    }
}
