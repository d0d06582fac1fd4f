package com.welvitro.ccollab.datamodel;

/**
 * A logged-in user as this server saw the latest activity: who, and through what (the source,
 * e.g. "Web UI (10.0.0.5)").
 */
public class UserActivityStamp {
    private final String userLogin;
    private final String source;

    UserActivityStamp(String userLogin, String source) {
        this.userLogin = userLogin;
        this.source = source;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getSource() {
        return source;
    }
}
