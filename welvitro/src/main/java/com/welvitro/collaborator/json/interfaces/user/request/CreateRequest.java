/*
 * Carries the fields for creating a user: login, name, contact details, password, GUID, admin and
 * enabled flags, three notification levels as strings, and a remote mapping. All are read-only
 * through getters.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import java.util.Collection;
import java.util.Map;

public class CreateRequest {
    private Boolean admin;
    private String email;
    private Boolean enabled;
    private String fullName;
    private String guid;
    private String login;
    /**
     * The notification levels are free strings, not an enum, so any value passes here.
     */
    private String notificationLevel;
    private String notificationSendToLevel;
    private String notificationWaitLevel;
    private String password;
    private String phone;
    /**
     * Maps each key to a collection of strings, so one key can hold several values; the getter
     * returns the map itself.
     */
    private Map<String, Collection<String>> remoteMapping;

    public Boolean getAdmin() {
        return admin;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getFullName() {
        return fullName;
    }

    public String getGuid() {
        return guid;
    }

    public String getLogin() {
        return login;
    }

    public String getNotificationLevel() {
        return notificationLevel;
    }

    public String getNotificationSendToLevel() {
        return notificationSendToLevel;
    }

    public String getNotificationWaitLevel() {
        return notificationWaitLevel;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public Map<String, Collection<String>> getRemoteMapping() {
        return remoteMapping;
    }
}
