/*
 * Wraps the ActionItem list returned by UserService.getActionItems, which takes no request
 * argument.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.user.ActionItem;
import java.util.List;

public class GetActionItemsResponse {
    private List<ActionItem> actionItems;

    public List<ActionItem> getActionItems() {
        return actionItems;
    }

    public void setActionItems(List<ActionItem> actionItems) {
        this.actionItems = actionItems;
    }
}
