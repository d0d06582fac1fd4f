/*
 * Records which login acted and through what source. updateUser looks that login up in the engine
 * and has the engine refresh the user's stored log-in and activity times, so the stamp carries no
 * User object of its own.
 */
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

    /** Brings the engine's copy of the stamped user up to date with the stored times of log-in and activity. */
    public void updateUser(Engine engine) {
        final User user = engine.userByLogin(userLogin);
        // When no user has the login, nothing is refreshed and no error is raised.
        if (user != null) {
            engine.userRefreshActivity(user);
        }
    }
}
