/*
 * Profile of one user, returned by the UserService lookups and getSelfUser and listed in
 * UserListResponse. It carries identity (numeric id, guid, login), contact and display data, admin
 * and enabled flags, and remoteMapping. Each field has a plain getter and setter with no checks,
 * so any of them can be null, the flags included.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import java.util.Collection;
import java.util.Map;

public class UserInfo {
    private String email;
    private String fullName;
    private String login;
    private Boolean admin;
    private Boolean enabled;
    private String guid;
    private Integer id;
    private String phone;
    /**
     * Each key maps to a collection of strings, so one key can hold several values; what the keys
     * stand for is not set here.
     */
    private Map<String, Collection<String>> remoteMapping;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Map<String, Collection<String>> getRemoteMapping() {
        return remoteMapping;
    }

    public void setRemoteMapping(Map<String, Collection<String>> remoteMapping) {
        this.remoteMapping = remoteMapping;
    }
}
