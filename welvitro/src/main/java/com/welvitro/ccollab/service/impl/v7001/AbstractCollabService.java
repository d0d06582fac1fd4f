package com.welvitro.ccollab.service.impl.v7001;

import com.welvitro.ccollab.AuthTicketManager;
import com.welvitro.ccollab.auth.UserAuthenticator;
import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.service.api.v7001.ServiceException;

public abstract class AbstractCollabService
        extends Collab7001 {

    /**
     * Generic method to create ticket for the user. Validation goes through the user authenticator.
     */
    public String getLoginTicket(String login, String password) {
        // A null password is rejected with an exception before the authenticator runs. A null
        // login is not checked here and goes straight to the authenticator.
        if (null == password)
            throw new ServiceException("getLoginTicket: Password must not be null. Please specify a password.");

        UserAuthenticator auth = UserAuthenticators.getUserAuthenticator();

        // authenticate using user authenticator
        String errorMessage = auth.authenticateUser(login, password);
        // A non-null result from the authenticator means the credentials were refused. A null
        // result means they were accepted.
        if (errorMessage != null) {
            // return empty string if authentication is unsuccessful
            return "";
        }
        else {
            // A ticket is issued only after authentication succeeds. Its uid is the value returned
            // to the caller.
            AuthTicketManager atm = new AuthTicketManager(getEngine());
            LoginTicket ticket = atm.issueTicketWithDefaultTtl(login);
            return ticket.getUid();
        }
    }

    /** <p>Check password of the logged in user.</p> */
    protected String checkPassword(String password) {
        // authenticate using user authenticator
        UserAuthenticator userAuthenticator = UserAuthenticators.getUserAuthenticator();
        // Follows the same convention as getLoginTicket: null means the password was accepted,
        // otherwise the authenticator's error message is returned.
        return userAuthenticator.authenticateUser(getUserLogin(), password);
    }

    /**
     * Supplies the login that checkPassword authenticates against.
     */
    protected abstract String getUserLogin();
}
