/*
 * Carries one boxed Integer client build, readable through its getter only.
 */
package com.welvitro.collaborator.json.interfaces.session.request;

public class ClientBuildRequest {
    private Integer clientBuild;

    public Integer getClientBuild() {
        return clientBuild;
    }
}
