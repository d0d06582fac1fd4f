/*
 * Ends a Crowd single sign-on session: it logs the user out of this application, then redirects
 * the browser to the Crowd logout URI built from the configured OpenID URL.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseUtils;
import com.welvitro.ccollab.datamodel.sso.CrowdConfig;
import com.welvitro.ccollab.sso.crowd.CrowdService;
import com.welvitro.ccollab.sso.crowd.CrowdServiceImpl;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CrowdLogoutEndpoint extends HttpServlet {
    public static final Log log = LogFactory.getLog(CrowdLogoutEndpoint.class);

    /**
     * Handles GET only. The local logout runs before the redirect, so it has already happened even
     * if sending the redirect fails, and the remote address is recorded as the logout source. With
     * SSO off, nothing is done.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        Engine engine = CollabReusable.getEngine(request);
        CrowdService crowdService = new CrowdServiceImpl(engine);
        CrowdConfig crowdConfig = crowdService.getCrowdConfig();

        if (!engine.getSystemGlobals().isSSOEnabled())
            return;

        AuthTicketFilter.RequestAuthenticator requestAuthenticator = new AuthTicketFilter.RequestAuthenticator(request, response);
        requestAuthenticator.logoutUser(LicenseUtils.getWebUISourceWithAddress(request.getRemoteAddr()));

        try {
            response.sendRedirect(crowdService.getLogoutRequestUri(crowdConfig.getOpenIdURL()));
        }catch (IOException ex){
            log.info(ex.getStackTrace());
        }
    }
}
