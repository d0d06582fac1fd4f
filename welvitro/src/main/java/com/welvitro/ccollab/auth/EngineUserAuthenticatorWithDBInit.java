/*
 * Checks user logins against the password hashes held by the Engine, and on context setup stops
 * periodic tasks before upgrading the data store. Every path takes the Engine from CollabReusable
 * with no request and fails if none is available.
 */
package com.welvitro.ccollab.auth;

import com.google.common.hash.Hashing;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.PeriodicTasks;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;

import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;

public class EngineUserAuthenticatorWithDBInit implements UserAuthenticator {

    @Override
    public void setContext(ServletContext context) {
        Engine engine = getEngine();
        PeriodicTasks.stopPeriodicTasks();
        try {
            // Upgrade failures are printed and swallowed, so context setup carries on; periodic
            // tasks stay stopped either way.
            engine.upgradeDataStore(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String authenticateUser(String username, String password) {
        Engine engine = getEngine();
        // A missing user is reported as an error string, not an exception.
        User user = engine.userByLogin(username);
        if (user == null) {
            return "No such user: " + username;
        }
        // The password is MD5-hashed as UTF-8 into lowercase hex and compared case-insensitively,
        // so a stored hash in upper-case hex also matches.
        String hashedPassword = Hashing.md5().hashString(password, StandardCharsets.UTF_8).toString();
        if (!hashedPassword.equalsIgnoreCase(user.getPasswordHash())) {
            return "Password incorrect for user: " + username;
        }
        return null;    // No error means we authenticated them
    }

    private Engine getEngine() {
        Engine engine = CollabReusable.getEngine(null);
        if (engine == null) {
            throw new IllegalStateException("EngineUserAuthenticator couldnt' find a threadlocal Engine. You probably forgot to call setEngine() first.");
        }
        return engine;
    }

    @Override
    public AuthenticationResult authenticateUser(String username, String password, String[] adminRoleArray) {
        String errorMessage = authenticateUser(username, password);
        AuthenticationResult out = new AuthenticationResult();
        out.setErrorMessage(errorMessage);
        // Success comes only from the absence of an error message; the admin-role flag is set to
        // true on every result, whatever the outcome.
        out.setSuccess(errorMessage == null);
        out.setInAdminRole(true);
        return out;
    }
}
