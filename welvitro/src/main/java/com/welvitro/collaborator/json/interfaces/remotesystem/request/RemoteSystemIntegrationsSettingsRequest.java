/*
 * Carries three global remote system settings as nullable Booleans. The getters keep the get
 * prefix, so the JSON names equal the field names, including the leading is in two of them.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

public class RemoteSystemIntegrationsSettingsRequest {
    private Boolean allowUsersToConfigureRemoteSystems;
    private Boolean isGroupSyncEnabled;
    private Boolean isRemoteSystemLoggingEnabled;

    public Boolean getAllowUsersToConfigureRemoteSystems() {
        return allowUsersToConfigureRemoteSystems;
    }

    public Boolean getIsGroupSyncEnabled() {
        return isGroupSyncEnabled;
    }

    public Boolean getIsRemoteSystemLoggingEnabled() {
        return isRemoteSystemLoggingEnabled;
    }
}
