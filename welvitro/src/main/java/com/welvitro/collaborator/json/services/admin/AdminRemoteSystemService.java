/*
 * Single integrations are created, edited, deleted and given a status through their own request
 * types. editIntegrations changes several at once, and editGlobalSettings takes a settings request
 * rather than an integration. testConnection and updateWebhook take only a HasId, and each returns
 * its own result object.
 */
package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationCreateRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationDeleteRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationStatusRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsSettingsRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationCreateResponse;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationTestConnectionResponse;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationUpdateWebhookResponse;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationsResponse;

/**
 * Administration of remote-system integrations.
 */
public interface AdminRemoteSystemService {
    /**
     * Uses the same request and response types as ServerInfoService.getRemoteSystemIntegrations.
     */
    RemoteSystemIntegrationsResponse getIntegrations(RemoteSystemIntegrationsRequest req);

    /**
     * Of the commands that change integrations, only create returns a response; edit, delete and
     * status changes return void.
     */
    RemoteSystemIntegrationCreateResponse createIntegration(RemoteSystemIntegrationCreateRequest req);

    void editIntegration(RemoteSystemIntegrationEditRequest req);

    void editIntegrations(RemoteSystemIntegrationsEditRequest req);

    void deleteIntegration(RemoteSystemIntegrationDeleteRequest req);

    void setIntegrationStatus(RemoteSystemIntegrationStatusRequest req);

    /**
     * HasId is the only input, so these act on the integration with that id and need no other
     * fields.
     */
    RemoteSystemIntegrationTestConnectionResponse testConnection(HasId request);

    RemoteSystemIntegrationUpdateWebhookResponse updateWebhook(HasId request);

    void editGlobalSettings(RemoteSystemIntegrationsSettingsRequest request);
}
