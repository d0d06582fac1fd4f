/*
 * Describes one link from a template to a remote system: the system's id, a title, a default
 * project, and two Boolean switches for automatic work items and automatic links, each with a
 * getter and setter.
 */
package com.welvitro.collaborator.json.interfaces.template.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AdminRemoteSystemLink {
    private Boolean autoCreateWorkItem;
    private Boolean autoAddLink;
    private String defaultProject;
    private Integer remoteSystemId;
    private String title;

    /**
     * Needed because Jackson does not pick up an is-getter returning Boolean on its own;
     * autoAddLink below uses a get-prefixed getter and needs no annotation.
     */
    @JsonProperty("autoCreateWorkItem")
    public Boolean isAutoCreateWorkItem() {
        return autoCreateWorkItem;
    }

    public void setAutoCreateWorkItem(Boolean autoCreateWorkItem) {
        this.autoCreateWorkItem = autoCreateWorkItem;
    }

    public Boolean getAutoAddLink() {
        return autoAddLink;
    }

    public void setAutoAddLink(Boolean autoAddLink) {
        this.autoAddLink = autoAddLink;
    }

    public String getDefaultProject() {
        return defaultProject;
    }

    public void setDefaultProject(String defaultProject) {
        this.defaultProject = defaultProject;
    }

    public Integer getRemoteSystemId() {
        return remoteSystemId;
    }

    public void setRemoteSystemId(Integer remoteSystemId) {
        this.remoteSystemId = remoteSystemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
