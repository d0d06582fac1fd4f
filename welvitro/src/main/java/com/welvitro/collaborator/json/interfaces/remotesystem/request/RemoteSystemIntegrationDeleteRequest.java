/*
 * Names the integration to delete by id; the id is null if omitted.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

public class RemoteSystemIntegrationDeleteRequest {
    private Integer id;

    public Integer getId() {
        return id;
    }
}
