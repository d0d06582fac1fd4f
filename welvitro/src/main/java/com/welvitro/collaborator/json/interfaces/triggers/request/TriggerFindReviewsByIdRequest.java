/*
 * Carries what a trigger sends to find reviews for a change: its id and description, connection
 * parameters, SCM name, user GUID, which trigger fired, and a description prefix and template. All
 * values are read-only through getters.
 */
package com.welvitro.collaborator.json.interfaces.triggers.request;

import java.util.List;

public class TriggerFindReviewsByIdRequest {
    private String changeDescription;
    /**
     * Held as a String here, while the SVN request holds its changelist id as an Integer.
     */
    private String changeListId;
    private List<String> connectionParams;
    private String descriptionPrefix;
    private String descriptionTemplate;
    private String scmName;
    private TriggerCommand trigger;
    private String userGuid;

    public String getChangeDescription() {
        return changeDescription;
    }

    public String getChangeListId() {
        return changeListId;
    }

    public List<String> getConnectionParams() {
        return connectionParams;
    }

    public String getDescriptionPrefix() {
        return descriptionPrefix;
    }

    public String getDescriptionTemplate() {
        return descriptionTemplate;
    }

    public String getScmName() {
        return scmName;
    }

    public TriggerCommand getTrigger() {
        return trigger;
    }

    public String getUserGuid() {
        return userGuid;
    }
}
