/*
 * Describes one configured remote system: id, title, config string, token and a
 * ReviewRemoteSystemType. Server code fills it through setters and lists these objects in the
 * integrations response. Every field is null until its setter is called.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem;

public class RemoteSystem {
    /**
     * The config is an opaque string here, and this class does not parse it.
     */
    private String config;
    private Integer id;
    private String title;
    private String token;
    private ReviewRemoteSystemType type;

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ReviewRemoteSystemType getType() {
        return type;
    }

    public void setType(ReviewRemoteSystemType type) {
        this.type = type;
    }
}
