/*
 * Declares the system administration operations as one contract, each taking at most one request
 * object. The two reads, getBinaryFilePatternsResponse and contentCacheCleanupUnused, take no
 * argument. The remote system integration group has a request type per operation, and of those
 * only creation returns a response.
 */
package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationCreateRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationDeleteRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationStatusRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationCreateResponse;
import com.welvitro.collaborator.json.interfaces.systemadmin.request.CustomFieldDefinitionRequest;
import com.welvitro.collaborator.json.interfaces.systemadmin.request.ExternalUrlRequest;
import com.welvitro.collaborator.json.interfaces.systemadmin.response.BinaryFilePatternsResponse;
import com.welvitro.collaborator.json.interfaces.systemadmin.response.ContentCacheCleanupUnusedResponse;

/**
 * System administration: custom fields, binary file patterns, content cache, remote systems and the external URL.
 */
public interface SystemAdminService {
    void editCustomField(CustomFieldDefinitionRequest request);

    BinaryFilePatternsResponse getBinaryFilePatternsResponse();

    ContentCacheCleanupUnusedResponse contentCacheCleanupUnused();

    /**
     * Creation is the only remote system integration operation with a result; edit, bulk edit,
     * delete and status changes all return nothing.
     */
    RemoteSystemIntegrationCreateResponse createRemoteSystemIntegration(RemoteSystemIntegrationCreateRequest req);

    void editRemoteSystemIntegration(RemoteSystemIntegrationEditRequest req);

    /**
     * The plural request type is distinct from the RemoteSystemIntegrationEditRequest of the
     * single edit, so the two methods cannot be given each other's requests.
     */
    void editRemoteSystemIntegrations(RemoteSystemIntegrationsEditRequest req);

    void deleteRemoteSystemIntegration(RemoteSystemIntegrationDeleteRequest req);

    void setRemoteSystemIntegrationStatus(RemoteSystemIntegrationStatusRequest request);

    void setExternalUrl(ExternalUrlRequest req);
}
