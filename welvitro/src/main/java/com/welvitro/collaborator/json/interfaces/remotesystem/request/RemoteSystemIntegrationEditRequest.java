/*
 * Carries the id, title and config for editing an integration; unlike the create request, it has
 * no token field.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

public class RemoteSystemIntegrationEditRequest {
    private String config;
    private Integer id;
    private String title;

    public String getConfig() {
        return config;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
