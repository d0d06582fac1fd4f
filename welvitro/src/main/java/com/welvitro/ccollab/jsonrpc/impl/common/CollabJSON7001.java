/*
 * Binds one service call to an engine and an optional authenticated user, so the inherited service
 * methods can reach the datamodel and the caller's login. Any path that asks for the login fails
 * with UnauthenticatedException when no user was given.
 */
package com.welvitro.ccollab.jsonrpc.impl.common;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.service.impl.v7001.AbstractCollabService;

public class CollabJSON7001 extends AbstractCollabService {
    private User authedUser;
    private Engine engine;

    public CollabJSON7001(Engine engine, User authedUser) {
        this.authedUser = authedUser;
        this.engine = engine;
    }

    /**
     * Returns the user given at construction. A null user means the caller is not authenticated,
     * and this throws instead of returning null.
     */
    public User requireTicketedUser() {
        if (authedUser == null) {
            throw new UnauthenticatedException();
        }

        return authedUser;
    }

    @Override
    protected Engine getEngine() {
        return engine;
    }

    @Override
    protected String getUserLogin() {
        return requireTicketedUser().getLogin();
    }

    public static class UnauthenticatedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public UnauthenticatedException() {
            super("This command requires user authentication, but you are not authenticated.");
        }
    }
}
