/*
 * Returns the id assigned to a newly created integration; it is null until set.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.response;

public class RemoteSystemIntegrationCreateResponse {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
