/*
 * Returns connection test output as a list of message strings, held by reference and null until
 * set.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.response;

import java.util.List;

public class RemoteSystemIntegrationTestConnectionResponse {
    private List<String> messages;

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
