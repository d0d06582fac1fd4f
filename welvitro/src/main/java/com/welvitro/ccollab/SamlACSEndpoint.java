/*
 * Handles the identity provider's POST back to this server after a SAML login. When SSO is off, it
 * returns without writing anything. Otherwise it parses the SAMLResponse parameter and reads the
 * email from the subject NameID. It then passes the response to checkSignature with the configured
 * X.509 certificate, finds or creates the user, optionally syncs admin role and groups, binds the
 * user id to the session and redirects.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.auth.LdapAuthUtils;
import com.welvitro.ccollab.auth.SamlAuthUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.sso.SamlConfig;
import com.welvitro.ccollab.sso.saml.SamlResponse;
import com.welvitro.ccollab.sso.saml.SamlService;
import com.welvitro.ccollab.sso.saml.SamlServiceImpl;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SamlACSEndpoint extends HttpServlet {
    public static final Log log = LogFactory.getLog(SamlACSEndpoint.class);

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        Engine engine = CollabReusable.getEngine(request);
        SamlService samlService = new SamlServiceImpl(engine);
        SamlConfig samlConfig = samlService.getSamlConfig();
        if (!Objects.requireNonNull(engine).getSystemGlobals().isSSOEnabled()){
            return;
        }
        SamlResponse samlResponse = samlService.handleSamlResponse(request.getParameter("SAMLResponse"));

        String email = samlResponse.getSubjectNameId();

        samlService.checkSignature(samlResponse, samlConfig.getX509Certificate());

        String userName = samlService.getUserName(samlResponse);

        // Stays null, not false, when role sync is off; only with sync configured does the
        // assertion's admin flag become a value passed to createIfNotExistUser.
        Boolean isAdmin = null;
        if (samlConfig.isSyncUserRole()) {
            isAdmin = SamlAuthUtils.isUserSamlAdmin(samlResponse);
        }

        User user = samlService.createIfNotExistUser(email, userName, isAdmin);

        // A disabled account is refused before group sync, session binding or the last-login save,
        // so none of those happen for it.
        if (!user.isEnabled()) {
            throw new CollabException("This user is disabled. Please contact Collaborator administrator.");
        }

        // Groups with their source and LDAP DN are in the data from data model version 2 on.
        if (SystemGlobals.getDataVersion(engine) >= 2) {
            LdapAuthUtils.groupSynchronization(samlConfig, user, samlResponse);
        }

        if (samlConfig.isEnableSamlLookup()) {
            SamlAuthUtils.groupSynchronization(samlResponse, samlConfig, user);
        }

        // The session is bound only after the enabled check and both group syncs have run, so a
        // failure in any of them leaves the session without this user id.
        AuthTicketFilter.RequestAuthenticator.updateOrRecreateSessionUserId(request, user.getId());

        user.setLastLogin("Web UI from " + request.getRemoteAddr());
        user.save();

        String relayState = request.getParameter("RelayState");

        try {
            // RelayState is followed only when isLocalGoUrl accepts it; any other value, including
            // a missing one, lands on "/ui".
            response.sendRedirect(isLocalGoUrl(relayState, samlConfig) ? relayState : "/ui");
        } catch (IOException ex) {
            log.info(ex.getStackTrace());
        }
    }

    private static boolean isLocalGoUrl(String relayState, SamlConfig samlConfig) {
        if (Strings.isNullOrEmpty(relayState)) {
            return false;
        }
        if (relayState.startsWith("/go?")) {
            return true;
        }
        String serviceProviderGoUrl = samlConfig.getServiceProvider() + "/go?";
        return relayState.startsWith(serviceProviderGoUrl);
    }
}
