/*
 * The four commands that take no argument and return edition, version and build data are marked
 * @NoAuthRequired. getSystemGlobalValues and getRemoteSystemIntegrations are not marked, and each
 * takes a request object.
 */
package com.welvitro.collaborator.json.services;

import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationsResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.request.SystemGlobalValuesRequest;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.EditionResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.MinimumJavaClientBuildResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.ServerBuildResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.SystemGlobalValuesResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.VersionResponse;

/**
 * Server edition, version and build numbers, selected system settings and remote-system integrations.
 */
public interface ServerInfoService {
    @NoAuthRequired
    EditionResponse getEdition();

    @NoAuthRequired
    VersionResponse getVersion();

    @NoAuthRequired
    ServerBuildResponse getServerBuild();

    @NoAuthRequired
    MinimumJavaClientBuildResponse getMinimumJavaClientBuild();

    /**
     * The same request and response types are used by UserService.getClientSystemGlobalValues.
     */
    SystemGlobalValuesResponse getSystemGlobalValues(SystemGlobalValuesRequest request);

    /**
     * Shares RemoteSystemIntegrationsRequest and its response type with
     * AdminRemoteSystemService.getIntegrations.
     */
    RemoteSystemIntegrationsResponse getRemoteSystemIntegrations(RemoteSystemIntegrationsRequest req);
}
