/*
 * Returns the error messages gathered during a sync as a list held by reference; it is null until
 * set.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

import java.util.List;

public class SyncGroupResponse {
    private List<String> errorMsgList;

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    public void setErrorMsgList(List<String> errorMsgList) {
        this.errorMsgList = errorMsgList;
    }
}
