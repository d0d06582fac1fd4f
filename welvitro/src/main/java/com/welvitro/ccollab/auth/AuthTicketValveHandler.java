/*
 * Lets a Tomcat valve log a request in from a ticket header. On web application start this
 * listener registers itself as the valve's checker and clears it on shutdown. authenticate reads
 * the header, drops malformed tickets and requests to the secure XML-RPC endpoint, looks the
 * ticket up through the Engine, and if it is current puts a principal carrying the ticket's
 * username on the Tomcat session.
 */
package com.welvitro.ccollab.auth;

import com.welvitro.ccollab.AuthTicketManager;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LoginTicket;

import java.security.Principal;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthTicketValveHandler implements AuthTicketCheck, ServletContextListener {

    private static final Log LOG = LogFactory.getLog(AuthTicketValveHandler.class);

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        AuthTicketValve.setChecker(this);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        AuthTicketValve.setChecker(null);
    }

    @Override
    public boolean authenticate(Request request) {
        String ticketId = getTicket(request);
        if (null != ticketId && AuthTicketManager.isValidTicketPattern(ticketId)) {
            if (request.getRequestURI().endsWith("xmlrpc/secure")) {
                return false;
            }
            // Passing true creates a session when none exists, so a request with a well-formed
            // ticket gets a session even if it is rejected below.
            final Session session = request.getSessionInternal(true);
            // A session that already has a principal is left alone and false is returned; true
            // always means this call set the principal.
            if (session.isValid() && session.getPrincipal() != null) {
                return false;
            }

            Engine engine = CollabReusable.getEngine(request);
            boolean success = false;
            try {
                LoginTicket ticket = engine.loginTicketFindById(ticketId);
                // Unknown and expired tickets both fail without touching the session.
                if (ticket == null || ticket.isExpired()) {
                    return false;
                }
                session.setPrincipal(new UserPrincipal(ticket.getUsername()));
                return true;
            } finally {
                CollabReusable.closeSession(success);
            }
        }
        return false;
    }

    private static String getTicket(HttpServletRequest request) {

        String ticket = request.getHeader("WWW-authenticate-CodeCollabTicket");
        if (null == ticket) {
            ticket = request.getHeader("WWW-authenticate-CodeCollabTicket");
        }
        // Only whether a ticket is present is logged, never its value.
        if (LOG.isDebugEnabled()) {
            LOG.debug("ticket " + (ticket != null ? "present" : "absent") + " request url " + request.getPathInfo());
        }
        return ticket;
    }

    private static class UserPrincipal implements Principal{

        private final String name;

        UserPrincipal(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
