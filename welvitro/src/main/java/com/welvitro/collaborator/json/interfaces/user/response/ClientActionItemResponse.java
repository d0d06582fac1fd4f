/*
 * Wraps the list of ClientActionItem entries that UserService.getClientActionItems returns for a
 * ClientGuidRequest.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import java.util.List;

public class ClientActionItemResponse {
    private List<ClientActionItem> clientActionItems;

    public List<ClientActionItem> getClientActionItems() {
        return clientActionItems;
    }

    public void setClientActionItems(List<ClientActionItem> clientActionItems) {
        this.clientActionItems = clientActionItems;
    }
}
