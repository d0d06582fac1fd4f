/*
 * Holds a single client GUID string, with a getter but no setter.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class ClientGuidRequest {
    private String clientGuid;

    public String getClientGuid() {
        return clientGuid;
    }
}
