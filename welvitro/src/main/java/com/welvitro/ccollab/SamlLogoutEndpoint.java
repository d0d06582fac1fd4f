/*
 * Ends a SAML session in two directions. doPost starts the logout here: it builds a logout request
 * for the current user, logs the user out locally and redirects to the identity provider's logout
 * endpoint. doGet handles the return trip. If neither SAMLResponse nor SAMLRequest is present, it
 * hands off to doPost; otherwise it logs out locally and sends the browser to the login endpoint.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.sso.SamlConfig;
import com.welvitro.ccollab.sso.SsoSystemUtils;
import com.welvitro.ccollab.sso.saml.SamlRequest;
import com.welvitro.ccollab.sso.saml.SamlService;
import com.welvitro.ccollab.sso.saml.SamlServiceImpl;
import com.welvitro.ccollab.sso.saml.dto.UserDto;
import com.welvitro.util.Strings;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SamlLogoutEndpoint extends HttpServlet {
    public static final Log log = LogFactory.getLog(SamlLogoutEndpoint.class);
    /**
     * The request's remote address is appended to this text to form the logout source passed to
     * logoutUser.
     */
    private final String LOGOUT_SOURCE_TEXT = "Web UI from ";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        Engine engine = CollabReusable.getEngine(request);
        if (!engine.getSystemGlobals().isSSOEnabled()){
            return;
        }
        SamlService samlService = new SamlServiceImpl(engine);
        SamlConfig samlConfig = samlService.getSamlConfig();

        String samlResponseParameter = request.getParameter("SAMLResponse");
        String samlRequestParameter = request.getParameter("SAMLRequest");
        // A GET that carries neither SAML parameter is treated as a fresh logout and goes through
        // doPost, which also repeats the SSO check.
        if (Strings.isNullOrEmpty(samlResponseParameter) && Strings.isNullOrEmpty(samlRequestParameter)) {
            doPost(request, response);
            return;
        }

        new AuthTicketFilter.RequestAuthenticator(request, response).logoutUser(LOGOUT_SOURCE_TEXT + request.getRemoteAddr());
        try {
            response.sendRedirect(samlConfig.getLoginEndpoint());
        } catch (IOException ex) {
            log.info(ex.getStackTrace());
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        Engine engine = CollabReusable.getEngine(request);
        if (!engine.getSystemGlobals().isSSOEnabled()){
            return;
        }
        // Captured while the user is still logged in, because logoutUser below runs only after the
        // logout request has been built from this data.
        UserDto userDto = SsoSystemUtils.getUserDto(CollabReusable.getCurrentUser());

        SamlService samlService = new SamlServiceImpl(engine);
        SamlConfig samlConfig = samlService.getSamlConfig();

        SamlRequest samlRequest = samlService.createSamlLogoutRequest(userDto);

        String logoutRequest = samlRequest.getRequestBase64();

        String uriRequest = samlService.getRequestUri(samlConfig.getLogoutEndpoint(), logoutRequest, true, "");

        // Local logout comes after the identity-provider URI has been built, so the redirect still
        // carries the logout request for the user captured above.
        new AuthTicketFilter.RequestAuthenticator(request, response).logoutUser(LOGOUT_SOURCE_TEXT + request.getRemoteAddr());
        try {
            response.sendRedirect(uriRequest);
        } catch (IOException ex) {
            log.info(ex.getStackTrace());
        }
    }
}
