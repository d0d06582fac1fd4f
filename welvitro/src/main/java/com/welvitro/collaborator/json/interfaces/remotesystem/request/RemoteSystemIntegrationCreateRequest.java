/*
 * Carries the title, config and token for a new integration. It has no id, while
 * RemoteSystemIntegrationCreateResponse returns one.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

public class RemoteSystemIntegrationCreateRequest {
    private String config;
    private String title;
    private String token;

    public String getConfig() {
        return config;
    }

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }
}
