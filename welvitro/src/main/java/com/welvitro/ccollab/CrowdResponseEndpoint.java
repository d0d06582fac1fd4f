/*
 * Receives the browser back from Crowd after an OpenID login and turns a verified identity into a
 * logged-in user. It checks the current session, has the Crowd service verify the callback
 * parameters, takes the user name from the identity URL, creates the user if absent and binds the
 * user id to the session. It then flags the session for Crowd group mapping when that is allowed,
 * records the login and redirects to the UI.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseUtils;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.unversioned.UserNotInitializedReason;
import com.welvitro.ccollab.datamodel.sso.CrowdConfig;
import com.welvitro.ccollab.sso.crowd.CrowdService;
import com.welvitro.ccollab.sso.crowd.CrowdServiceImpl;
import com.welvitro.ccollab.sso.crowd.api.CheckRequestAuthenticationResult;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CrowdResponseEndpoint extends HttpServlet {
    public static final Log log = LogFactory.getLog(SamlACSEndpoint.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        HttpSession session = request.getSession(true);

        Engine engine = CollabReusable.getEngine(request);

        // A user already logged in gets a message page with a link to the UI instead of a second
        // login.
        if (AuthTicketFilter.RequestAuthenticator.getUserFromSession(session) != null)
        {
            RequestDispatcher dd = request.getRequestDispatcher("/message.jsp");
            request.setAttribute("message", "You are logged in. Please go to <a href=\"/ui\" style=\"color:white\">Collaborator</a>");
            dd.forward(request, response);
            return;
        }

        String identity = request.getParameter("openid.identity");
        // Without the OpenID identity parameter the request is not treated as a Crowd response,
        // and nothing is written.
        if (identity == null)
            return;

        CrowdService crowdService = new CrowdServiceImpl(engine);

        // All request parameters go to the Crowd service for checking. On failure its message
        // becomes the body and the writer is closed, which ends the response.
        CheckRequestAuthenticationResult checkRequestAuthenticationResult = crowdService.checkRequestAuthentication(request.getParameterMap());

        if (!checkRequestAuthenticationResult.isValid())
        {
            writeMessageToResponse(response, checkRequestAuthenticationResult.getMessage());
            return;
        }

        CrowdConfig crowdConfig = crowdService.getCrowdConfig();

        String userName = identity.substring(identity.lastIndexOf("/") + 1);

        userName = URLDecoder.decode(userName, "UTF-8");

        User user = crowdService.createIfNotExistUser(userName);

        // The returned session replaces the local variable because it may be a new session, and
        // the attributes below must go on that one.
        session = AuthTicketFilter.RequestAuthenticator.updateOrRecreateSessionUserId(request, user.getId());

        // Group mapping needs data model version 2 or later (the groups) and the setting turned on. Otherwise each
        // failing condition is logged.
        if (SystemGlobals.getDataVersion(engine) >= 2 &&
                crowdConfig.isEnableCrowdGroupMapping())
        {
            session.setAttribute("is-user-init", true);
            session.setAttribute(UserNotInitializedReason.CROWD_GROUP.getSessionTitle(), true);
        } else {
            log.info("Crowd group mapping is disabled. Reason:");

            if (SystemGlobals.getDataVersion(engine) < 2) {
                log.info("Data version engine < 2");
            }

            if (!crowdConfig.isEnableCrowdGroupMapping()){
                log.info("Property Crowd group mapping is disabled ");
            }
        }

        // The last-login source includes the remote address and is saved before the redirect.
        user.setLastLogin(LicenseUtils.getWebUISourceWithAddress(request.getRemoteAddr()));
        user.save();
        try
        {
            response.sendRedirect("/ui");
        }catch (IOException ex){
            log.info(ex.getStackTrace());
        }
    }

    private void writeMessageToResponse(HttpServletResponse response, String message) throws IOException {
        PrintWriter writer = response.getWriter();
        writer.write(message);
        writer.close();
    }
}
