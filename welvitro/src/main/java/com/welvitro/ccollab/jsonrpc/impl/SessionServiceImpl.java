/*
 * Handles the session lifecycle. getLoginTicket checks a login and password with the configured
 * authenticator and issues a ticket with the default lifetime. authenticate later accepts that
 * login together with the ticket's uid. Both refuse unknown or disabled users and, on success, set
 * the user as authenticated on the request context. logout records a logout and invalidates the
 * ticket, while login only records the login source and updates the ticket creation date. Each
 * call makes its own AuthTicketManager over the engine.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.AuthTicketManager;
import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.jsonrpc.impl.common.JsonError;
import com.welvitro.ccollab.jsonrpc.impl.common.Service;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.session.Metadata;
import com.welvitro.collaborator.json.interfaces.session.request.AuthenticationRequest;
import com.welvitro.collaborator.json.interfaces.session.request.LoginTicketRequest;
import com.welvitro.collaborator.json.interfaces.session.response.LoginTicketResponse;
import com.welvitro.collaborator.json.services.SessionService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Issues login tickets and handles authentication, login and logout of sessions.
 */
public class SessionServiceImpl extends ServiceImpl implements SessionService, Service {

    @SuppressWarnings("unused")
    private static final Log log = LogFactory.getLog(SessionServiceImpl.class);

    public LoginTicketResponse getLoginTicket(final LoginTicketRequest request) {

        // The login must be non-empty but the password only non-null, so an empty password still
        // reaches the authenticator.
        String login = notEmpty("login", request.getLogin());
        String password = notNull("password", request.getPassword());

        Engine engine = getEngine();
        User user = engine.userByLogin(login);

        // A missing user and a disabled user are both refused before the password is checked.
        if (user == null) {
            returnError("AuthenticationFailed", "Could not find your user record. You may need to log in to the web interface to set up your account.");
        }
        if(!user.isEnabled()) {
            returnError("AuthenticationFailed", "User is not enabled.");
        }

        // A null result means success; any other string is sent back as the failure message.
        String errorMsg = UserAuthenticators.getUserAuthenticator().authenticateUser(login, password);
        if(errorMsg != null) {
            returnError("AuthenticationFailed", errorMsg);
        }

        // The ticket is issued only after the user lookup, the enabled check and the password
        // check have all passed.
        AuthTicketManager atm = new AuthTicketManager(engine);
        final LoginTicket ticket = atm.issueTicketWithDefaultTtl(login);

        // set to make this login act as the current user for the duration of this session.
        getContext().setAuthenticatedUser(user);

        // Only the ticket's uid goes back to the client, and the client presents it later as the
        // ticket in authenticate and logout.
        return new LoginTicketResponse() {

            @Override
            public String getLoginTicket() {
                return ticket.getUid();
            }
        };
    }
    
    /**
     * Uses the same user checks as getLoginTicket, but a bad ticket gets the code
     * "InvalidAuthentication" rather than "AuthenticationFailed", so clients can tell the two
     * failures apart.
     */
    public void authenticate(AuthenticationRequest req) {
        String login = notEmpty("login", req.getLogin());
        String ticket = notEmpty("ticket", req.getTicket());

        Engine engine = getEngine();
        User authedUser = engine.userByLogin(login);

        if (authedUser == null) {
            returnError("AuthenticationFailed", "Could not find your user record. You may need to log in to the web interface to set up your account.");
        }
        if(!authedUser.isEnabled()) {
            returnError("AuthenticationFailed", "User is not enabled.");
        }

        AuthTicketManager authMan = new AuthTicketManager(engine);
        if (!authMan.ticketIsValid(login, ticket)) {
            throw new JsonError("InvalidAuthentication", "Your ticket is invalid. Please try to login and then reattempt this command.");
        }

        // set to make this authentication act as the current user for the duration of this session.
        getContext().setAuthenticatedUser(authedUser);
    }

    public void setMetadata(Metadata data) {
        // The metadata is stored on the request context exactly as given.
        getContext().setMetaData(data);
    }

    /**
     * An unknown login skips the logout record, but the ticket is still loaded by its id and
     * invalidated. The logout source is always recorded as "cmdline".
     */
    public void logout(AuthenticationRequest req) {
        String login = notEmpty("login", req.getLogin());
        String ticket = notEmpty("ticket", req.getTicket());
        Engine engine = getEngine();
        AuthTicketManager authMan = new AuthTicketManager(engine);
        User user = engine.userByLogin(login);
        // record the logout for the user
        if (user != null) {
            user.setLastLogout("cmdline");
            user.save();
        }
        LoginTicket loginTicket = authMan.loadTicketById(ticket);
        authMan.invalidateTicket(loginTicket);
    }

    @Override
    public void login(AuthenticationRequest req) {
        // Both login and source must be non-empty. The call checks no password or ticket and does
        // nothing for an unknown login.
        String login = notEmpty("login", req.getLogin());
        String source = notEmpty("source", req.getSource());
        Engine engine = getEngine();
        // record the login for the user
        User user = engine.userByLogin(login);
        if (user != null) {
            user.setLastLogin(source);
            user.save();
            AuthTicketManager authMgr = new AuthTicketManager(engine);
            // Called after the user is saved, and only for a user that exists.
            authMgr.updateAuthTicketCreationDate(user);
        }
    }
}
