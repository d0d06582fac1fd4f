/*
 * Carries a client's string id, its client name and the expected server version as Strings,
 * readable through getters only.
 */
package com.welvitro.collaborator.json.interfaces.session;

public class Metadata {
    private String clientStringId;
    private String clientName;
    private String expectedServerVersion;

    public String getClientStringId() {
        return clientStringId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getExpectedServerVersion() {
        return expectedServerVersion;
    }
}
