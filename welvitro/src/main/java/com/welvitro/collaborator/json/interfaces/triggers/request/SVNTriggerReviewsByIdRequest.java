/*
 * Carries a changelist id, a list of paths and a user GUID for an SVN trigger, readable only
 * through getters.
 */
package com.welvitro.collaborator.json.interfaces.triggers.request;

import java.util.List;

public class SVNTriggerReviewsByIdRequest {
    private Integer changeListId;
    private List<String> paths;
    private String userGuid;

    public Integer getChangeListId() {
        return changeListId;
    }

    public List<String> getPaths() {
        return paths;
    }

    public String getUserGuid() {
        return userGuid;
    }
}
