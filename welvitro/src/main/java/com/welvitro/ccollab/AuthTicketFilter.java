/*
 * Establishes the current user for each request as a servlet filter, then passes the request down
 * the chain. doFilter delegates to authenticateAndFilter and closes the per-thread session in a
 * finally block afterwards. For requests not matched by EXCLUSIONS, an error page is shown while
 * the application is not started. Otherwise a RequestAuthenticator runs auth(), which tries
 * session, header, cookie, form and SSO authentication in turn and keeps the first success. On
 * success the user id and method go into the HTTP session, the user becomes the thread's current
 * user and the ticket cookie is refreshed. Anonymous requests for the configured secure URIs, or
 * under the webserver prefix, get 401; every other request gets a SAMEORIGIN frame header and
 * continues.
 */
package com.welvitro.ccollab;

import com.google.common.base.Splitter;
import com.welvitro.ccollab.auth.LdapAuthUtils;
import com.welvitro.ccollab.auth.UserAuthenticator;
import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.datamodel.ActiveUserCounterSingleton;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.LicenseUtils;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.sso.SsoToken;
import com.welvitro.ccollab.sso.SsoSystemUtils;
import com.welvitro.util.URIUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.util.HttpUtil;

public class AuthTicketFilter implements Filter {
    /**
     * Name of the filter init parameter whose comma-separated value init() copies into
     * secureContentList.
     */
    private static String SECURE_CONTENT_PARAM = "secureContent";
    /**
     * Compared by exact equality with the servlet path in isWebhookRequest. Matching requests are
     * never forwarded to an SSO login endpoint, and they still reach the chain after SSO has
     * changed the response status.
     */
    private static final Set<String> WEBHOOK_ENDPOINTS = new HashSet<String>(
            Arrays.asList("/services/webhooks/github", "/services/webhooks/bitbucket", "/services/webhooks/gitlab",
                    "/services/webhooks/azure/git"));
    /**
     * Tested with startsWith against getRequestURI, which per the servlet API includes the context
     * path. The prefix therefore only matches when the request URI itself begins with it.
     */
    public static final String WEBSERVER_CONTEXT = "/webserver";
    /**
     * Matched against the servlet path plus path info, from its start (lookingAt). [\w\W] needs
     * at least one character after "errors": "/jsp/errors/x" is excluded, while a bare
     * "/jsp/errors" is not.
     */
    private static final Collection<Pattern> EXCLUSIONS = Collections.singletonList(Pattern.compile("\\/jsp\\/errors[\\w\\W]"));

    /**
     * Filled only in init(). Each entry must equal a request URI exactly, context path included,
     * for an anonymous request to get 401.
     */
    private List<String> secureContentList = new ArrayList<String>();

    /**
     * The finally block runs closeSession even when authentication or a downstream filter throws,
     * so per-thread state set by auth() does not outlive the request.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        try {
            authenticateAndFilter(request, response, filterChain);
        } finally {
            // The user and engine that auth() put on this thread go with the request; a servlet
            // that closed them already (CollabReusable.closeSession) leaves nothing to do here.
            CollabReusable.closeSession(true);
        }
    }

    /**
     * Excluded paths skip the startup check, authentication and the frame header, but they still
     * reach filterChain.doFilter at the end.
     */
    private void authenticateAndFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        if (!excluded(req)) {
            // Until the application reports itself started, no authenticator is built, and the
            // chain is never called for non-excluded requests.
            if (!CodeCollaborator.getInstance().isStarted()) {
                computeErrorPage(req, res);
                return;
            }

            RequestAuthenticator authenticator = new RequestAuthenticator(req, res);

            // Captured before auth() so a status change made during auth (an SSO forward, or
            // sendError from initializeUser) can be detected just below.
            int initialResponseStatus = res.getStatus();
            authenticator.auth();

            // stop here if SSO handling has already changed the response status
            if (authenticator.engine.getSystemGlobals().isSSOEnabled() &&
                    res.getStatus() != initialResponseStatus && !isWebhookRequest(req)) {
                // The response has already been produced by the SSO endpoint or by an error, so
                // running the chain would write onto it a second time.
                return;
            }

            // isLoggedIn() reads the thread's current user, which auth() sets only on success.
            // Example: with "/app/report.jsp" in secureContentList, an anonymous GET of that URI
            // gets 401 and the chain is skipped.
            if (!RequestAuthenticator.isLoggedIn() &&
                    (secureContentList.contains(req.getRequestURI()) || req.getRequestURI().startsWith
                            (WEBSERVER_CONTEXT))) {
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            /* Prevent clickjacking. */
            res.addHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
        }
        // Anonymous requests outside the secure list reach the chain too; pages further down
        // decide for themselves whether a user is needed.
        filterChain.doFilter(request, response);
    }

    /**
     * Example: servlet path "/jsp" with path info "/errors/404.jsp" gives "/jsp/errors/404.jsp",
     * which the EXCLUSIONS pattern matches from its start.
     */
    private boolean excluded(HttpServletRequest req) {
        String path = req.getServletPath();
        if (req.getPathInfo() != null) {
            path = path + req.getPathInfo();
        }

        for (Pattern p : EXCLUSIONS) {
            if (p.matcher(path).lookingAt()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null-safe. Only the servlet path is compared, so path info plays no part in the match.
     */
    private static boolean isWebhookRequest(HttpServletRequest req) {
        if (req == null) {
            return false;
        }
        return WEBHOOK_ENDPOINTS.contains(req.getServletPath());
    }

    /**
     * Built fresh for one request. The auth methods record their outcome in the mutable fields
     * user, ticket, sessionUserId, userLogin and the cookie cache, and auth() reads those fields
     * afterwards to store the session and set cookies.
     */
    public static final class RequestAuthenticator {
        /**
         * Used both by setCookie to encode and by getCookieValue to decode, so a value written
         * here reads back unchanged.
         */
        private static final String COOKIE_VALUE_ENCODING = "UTF-8";

        public static final String USER_AUTHORIZED_KEY = "xml-rpc-user-authorized";
        private static final Log LOG = LogFactory.getLog(AuthTicketFilter.class);
        public static final String USER_SESSION_KEY = "xmlrpc-userid";
        /**
         * Session attribute holding the Integer user id. updateOrRecreateSessionUserId writes it;
         * authBySession and getUserFromSession read it. logout(session) invalidates a session only
         * when this attribute is present.
         */
        private static final String USER_ID_ATTRIBUTE = "userid";
        /**
         * Session attribute holding the RequestAuthenticationMethod that succeeded in auth().
         */
        public static final String AUTH_METHOD_ATTRIBUTE = "authmethod";

        /**
         * Read as a cookie, and for POST requests without that cookie, as a request parameter of
         * the same name (see getRequestCookies).
         */
        public static final String TICKET_ID_COOKIE_NAME = "CodeCollaboratorTicketId";
        /**
         * Form parameter names read by authByForm and getAuthUserByForm, and only for POST
         * requests.
         */
        public static final String FORM_USERNAME = "j_username";
        public static final String FORM_PASSWORD = "j_password";

        private final HttpServletRequest request;
        private final HttpServletResponse response;
        private final AuthTicketManager ticketManager;

        private final Engine engine;
        private User user = null; // The authenticated user (if any)
        /**
         * Set by authBySession from the session, and left null when the session has no user id. On
         * failure, auth() drops the session only when this is non-null.
         */
        private Integer sessionUserId = null;
        /**
         * Set by authByHeader, or later by loadOrIssueTicket. updateCookiesSecurity dereferences
         * it, so it must be loaded first.
         */
        private LoginTicket ticket = null;
        /**
         * Built lazily by getRequestCookies, so the request's cookies and the POST fallback are
         * read once per instance.
         */
        private Map<String, Cookie> requestCookies = null;

        /**
         * Which step of auth() succeeded. NONE means none did, and auth() treats it as a failure
         * even when user is set.
         */
        public enum RequestAuthenticationMethod {
            NONE, COOKIE, FORM, HEADER, SESSION, SSO
        }

        private RequestAuthenticationMethod authMethod = RequestAuthenticationMethod.NONE;

        /**
         * Also set by the form and header steps before or regardless of success, so a failed
         * attempt can still be logged by name.
         */
        private String userLogin = null; // user login from auth method

        /**
         * The engine comes from the request and may be null; auth() checks for that before doing
         * anything.
         */
        public RequestAuthenticator(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
            this.response = response;
            this.engine = CollabReusable.getEngine(request);
            ticketManager = new AuthTicketManager(engine);
        }

        /**
         * Expires the cookie at the context path and at each parent path that
         * URIUtils.getParentUri yields, until the one-character root is reached. There the cookie
         * is also expired for the empty path and by a raw Set-Cookie header. Example: an empty
         * context path becomes "/", and the cookie is expired at "/", then at "", then by the
         * header. The loop ends only when the root branch sets path to "".
         */
        public void clearCookie(String name) {
            String path = request.getContextPath();
            if ("".equals(path)) {
                LOG.debug("Changing logout path.");
                path = "/";
            }
            // if path is "/xyz", cookies with paths "/xyz", "/" and "" must be deleted.
            while (path.length() > 0) {
                LOG.debug("logout: clearing cookie " + name + "; path=" + path);
                Cookie cookie = new Cookie(name, "");
                cookie.setPath(path);
                cookie.setMaxAge(0);
                response.addCookie(cookie);
                if (path.length() == 1) {
                    // at the root path, also clear the cookie with an empty path
                    cookie = new Cookie(name, "");
                    cookie.setPath("");
                    cookie.setMaxAge(0);
                    response.addCookie(cookie);
                    path = "";

                    // and send an explicit expired Set-Cookie header
                    response.addHeader("Set-Cookie", name + "=\"\"; Expires=Thu, 01-Jan-1970 00:00:10 GMT; Path=");
                } else {
                    path = URIUtils.getParentUri(path);
                }
            }
        }

        /**
         * An empty or null context path is replaced by "/" so the cookie covers the whole site. A
         * null ttl leaves the servlet default max age of -1, which makes a browser-session cookie.
         * Otherwise ttl is narrowed to int seconds.
         */
        protected void setCookie(String cookieName, String cookieValue, Long ttl, boolean secureAuthCookies) {
            String contextPath = request.getContextPath();
            if (contextPath == null || contextPath.length() == 0) {
                contextPath = "/";
            }
            String encodedValue;
            try {
                encodedValue = URLEncoder.encode(cookieValue, COOKIE_VALUE_ENCODING);
            } catch (UnsupportedEncodingException e) {
                LOG.error("Cookie '" + cookieName + "' could not be encoded", e);
                // UTF-8 is a charset every Java platform must support, so this fallback to the raw
                // value is not expected to run.
                encodedValue = cookieValue;
            }

            Cookie cookie = new Cookie(cookieName, encodedValue);
            cookie.setPath(contextPath);
            if (ttl != null) {
                cookie.setMaxAge(ttl.intValue());
            }
            if (secureAuthCookies) {
                cookie.setSecure(true);
            }

            // HttpOnly is set on every cookie written here, so page scripts cannot read the ticket
            // value.
            cookie.setHttpOnly(true);

            response.addCookie(cookie);
        }

        /**
         * Cookies are keyed by name, and a later cookie in the array replaces an earlier one with
         * the same name. A ticket id taken from a POST parameter is URL-encoded into the synthetic
         * cookie, so getCookieValue decodes it back. Example: parameter "a b" is stored as "a+b"
         * and read back as "a b".
         */
        protected Map<String, Cookie> getRequestCookies() {
            if (null == requestCookies) {
                requestCookies = new HashMap<String, Cookie>();
                Cookie[] cookies = request.getCookies();
                // Caution: cookies may be null here.
                if (null != cookies) {
                    for (Cookie cookie : cookies) {
                        requestCookies.put(cookie.getName(), cookie);
                    }
                }

                // If a POST request has no ticket id cookie, look for a
                // corresponding parameter and construct a Cookie object from it.
                if ("POST".equals(request.getMethod()) && !requestCookies.containsKey(TICKET_ID_COOKIE_NAME)) {
                    String ticketId = request.getParameter(TICKET_ID_COOKIE_NAME);
                    if (ticketId != null) {
                        try {
                            requestCookies.put(TICKET_ID_COOKIE_NAME, new Cookie(TICKET_ID_COOKIE_NAME,
                                    URLEncoder.encode(ticketId, StandardCharsets.UTF_8.displayName())));
                        } catch (UnsupportedEncodingException e) {
                            LOG.warn("Can't encode cookie values ", e);
                        }
                    }
                }
            }
            return requestCookies;
        }


        /**
         * Runs the authentication steps, then either commits a success (session attribute, current
         * user, ticket and cookie) or handles failure (SSO forward, the not-logged-in header and a
         * session drop). Every step may leave user, ticket or userLogin set as a side effect, even
         * when it returns false.
         */
        public void auth() throws ServletException {
            IFeatures features = Product.getFeatures();

            // With no engine nothing is attempted and no current user is set, so the filter treats
            // the request as anonymous.
            if (null == engine) {
                LOG.warn("Authentication cannot occur because no engine object is available");
                return;
            }

            // The order decides precedence. A valid session wins over any credentials in headers,
            // and header credentials win over the ticket cookie and form fields.
            try {
                // Try session, header, cookie, form and SSO auth (in that order).
                // Remember the auth method that succeeded.
                if (authBySession()) {
                    authMethod = RequestAuthenticationMethod.SESSION;
                } else if (authByHeader()) {
                    authMethod = RequestAuthenticationMethod.HEADER;
                } else if (authByCookie()) {
                    authMethod = RequestAuthenticationMethod.COOKIE;
                } else if (authByForm()) {
                    authMethod = RequestAuthenticationMethod.FORM;
                } else if (features.supportsSSO() && authBySSO()) {
                    authMethod = RequestAuthenticationMethod.SSO;
                }
            } catch (Exception e) {
                LOG.error("Failed to authenticate user due to unexpected exception.", e);
                this.user = null;
                this.authMethod = RequestAuthenticationMethod.NONE;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Authentication found user: " + user);
            }

            // On success, store the user and auth method in the session,
            // set the current user and make sure the ticket cookie is set
            if (null != user && authMethod != RequestAuthenticationMethod.NONE) {
                userLogin = user.getLogin();
                // A different user id than the session holds causes the session to be invalidated
                // and replaced. getSession(true) on the next line then returns that new session.
                updateOrRecreateSessionUserId(request, user.getId());
                HttpSession session = request.getSession(true);
                session.setAttribute(AUTH_METHOD_ATTRIBUTE, authMethod);
                CollabReusable.setCurrentUser(user);
                Map<String, Cookie> cookies = getRequestCookies();
                // The ticket must be loaded or issued before updateCookiesSecurity, which reads it
                // to compute the cookie value and lifetime.
                loadOrIssueTicket(cookies);
                updateCookiesSecurity(cookies);
            } else {
                // Unless the request path skips SSO, forward to the login
                // endpoint of the active SSO provider
                if (engine.getSystemGlobals().isSSOEnabled() && !isWebhookRequest(request)) {
                    try {

                        if (!isRequestContainsSkipSSOPath(request.getRequestURI())) {

                            // With SSO enabled but no active token configured, the method returns
                            // here, before the not-logged-in header and the session drop below.
                            String ssoTokenString = engine.getSystemGlobals().getSsoActiveToken();
                            if (StringUtils.isEmpty(ssoTokenString)) {
                                return;
                            }
                            // A string that names no SsoToken constant makes valueOf throw
                            // IllegalArgumentException. The IOException catch below does not
                            // handle it.
                            SsoToken ssoToken = SsoToken.valueOf(engine.getSystemGlobals().getSsoActiveToken());
                            String endpoint = null;
                            // Only two SsoToken constants map to a login endpoint; any other
                            // constant leaves endpoint null and reaches the info log.
                            switch (ssoToken) {
                                case SAML:
                                    endpoint = "/services/saml/login";
                                    break;
                                case CROWD:
                                    endpoint = "/services/crowd/login";
                                    break;
                                default:break;
                            }

                            if (endpoint != null) {
                                RequestDispatcher dd = request.getRequestDispatcher(endpoint);
                                // The forward lets the SSO endpoint produce the response.
                                // Returning here skips the failure header, and the filter then
                                // compares the response status with the one it saved.
                                dd.forward(request, response);
                                return;
                            } else {
                                LOG.info("Something went wrong: can't find endpoint for SSO token " + ssoToken);
                            }
                        }
                    } catch (IOException ex) {
                        LOG.info(ex.toString());
                    }
                }
                // Set on every failed authentication that was not forwarded, marking the response
                // for clients as unauthenticated.
                response.setHeader("X-Smart-Bear-Not-Logged-In", "true");

                // userLogin is blank when no credentials were offered, so plain anonymous requests
                // are not logged as failed logins.
                if (!StringUtils.isBlank(userLogin)) {
                    LOG.warn("Login failed for user: '" + userLogin + "' with ip " + request.getRemoteAddr());
                }
                // Drop the session if it held a user ID that failed authentication
                if ((null != sessionUserId)) {
                    HttpSession session = request.getSession(false);
                    if (null != session) {
                        logout(session);
                    }
                }
            }
        }

        /**
         * A ticket already set by header authentication is kept. Otherwise the ticket id from the
         * cookie map is tried. If there is no such cookie, or it loads nothing, issueTicketForUser
         * finds or issues one by login.
         */
        private void loadOrIssueTicket(Map<String, Cookie> cookies) {
            if (ticket != null) {
                return;
            }
            if (cookies.containsKey(TICKET_ID_COOKIE_NAME)) {
                ticket = ticketManager.loadTicketById(getCookieValue(cookies.get(TICKET_ID_COOKIE_NAME)));
                if (ticket != null) {
                    return;
                }
            }
            issueTicketForUser();
        }

        /**
         * Reuses the ticket already stored for this login if one exists, and issues a new one with
         * the default lifetime only when none does. With a null userLogin nothing happens and
         * ticket keeps its value.
         */
        private void issueTicketForUser() {
            if (userLogin != null) {
                ticket = ticketManager.loadTicketByUsername(userLogin);
                if (ticket == null) {
                    ticket = ticketManager.issueTicketWithDefaultTtl(userLogin);
                }
            }
        }

        /**
         * The ttl from getTimeToLiveValue may be null. A negative remaining lifetime becomes null,
         * so setCookie leaves the max age unset instead of writing a negative value. The ticket
         * uid is only the fallback value when the request carried no ticket cookie.
         */
        private void updateCookiesSecurity(Map<String, Cookie> cookies) {
            boolean secureAuthenticationCookies = engine.getSystemGlobals().getSecureAuthenticationCookies();
            Long ttl = getTimeToLiveValue(engine);
            Long remainingToLive = ticket.getSecsToLive(ttl);
            if (remainingToLive != null && remainingToLive < 0) {
                remainingToLive = null;
            }
            updateCookieSecurity(cookies, TICKET_ID_COOKIE_NAME, secureAuthenticationCookies, remainingToLive, ticket.getUid());
        }

        /**
         * An incoming cookie is written back with its decoded value, which setCookie encodes
         * again, so its lifetime and flags are refreshed. When secure is required and the incoming
         * cookie lacks the flag, every path variant is expired first. Example: a non-secure cookie
         * "abc" with secure on is cleared, then re-set as "abc" with Secure and HttpOnly.
         */
        private void updateCookieSecurity(Map<String, Cookie> cookies, String name, boolean secure, Long ttl, String
                defaultValue) {
            if (cookies.containsKey(name)) {
                Cookie cookie = cookies.get(name);
                if (secure && !cookie.getSecure()) {
                    clearCookie(name);
                }
                String value = getCookieValue(cookie);
                setCookie(name, value, ttl, secure);
            } else if (defaultValue != null) {
                setCookie(name, defaultValue, ttl, secure);
            }
        }

        /**
         * Null when cookies must end with the browser session. A configured ttl of 0 means 30
         * days, 30*24*60*60 = 2,592,000 seconds. Any other value is used as seconds unchanged.
         */
        private Long getTimeToLiveValue(Engine engine) {
            Boolean clearCookies = engine.getSystemGlobals().getClearCookiesOnSessionEnd();
            if (clearCookies) {
                return null;
            }
            int ttl = engine.getSystemGlobals().getLoginTicketTtlSeconds();
            if (ttl == 0) {
                return new Long(30 * 24 * 60 * 60L);
            }
            return (long) ttl;
        }

        /**
         * True when SsoSystemUtils reports the URI as an SSO endpoint, or when it starts with
         * "/services/json/v1". auth() does not forward such requests to the SSO login endpoint. A
         * null URI is treated as not skipped.
         */
        private boolean isRequestContainsSkipSSOPath(String requestURI) {
            if (requestURI == null) {
                return false;
            }
            if (!SsoSystemUtils.isUrlHasSsoEndpoint(requestURI) && !requestURI.startsWith("/services/json/v1")) {
                return false;
            }
            return true;
        }

        /**
         * Trusts the container-supplied principal name. A login with no local user is created
         * through initializeUser with the SSO flag, which bypasses the rule that local accounts
         * must be made by an administrator. Inactive users are cleared and fail; a success records
         * and saves the last-login source with the client address.
         */
        private boolean authBySSO() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to authenticate request via SSO");
            }

            if (!Product.getFeatures().supportsSSO()) {
                LOG.debug("Product edition does not support SSO: " + Product.getFeatures().getPrimaryName() + " "
                        + Product.getFeatures().getSecondaryName());
                return false;
            }

            if (request != null && request.getUserPrincipal() != null) {
                String username = request.getUserPrincipal().getName();

                if (username != null && !StringUtils.isEmpty(username)) {
                    userLogin = username;
                    user = CollabReusable.getEngineUser(username);
                    if (user == null) {
                        // Create the user first.
                        initializeUser(username, false, true);

                        // Pick up the user we just created.
                        user = CollabReusable.getEngineUser(username);
                    }

                    // If that failed, authentication fails.
                    if (user == null) {
                        return false;
                    }
                    if (!user.isActive()) {
                        user = null;
                        return false;
                    }
                    user.setLastLogin(LicenseUtils.getWebUISourceWithAddress(request.getRemoteAddr()));
                    user.save(true);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("User '" + username + "' authenticated by SSO.");
                    }

                    return true;
                }
            }
            return false;
        }

        /**
         * getSession(true) creates a session for every request that reaches this point, even an
         * anonymous one. The attribute must hold an Integer, or the cast throws.
         */
        private boolean authBySession() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to authenticate request via session");
            }

            // Get or create the session and try to get authentication from it.
            HttpSession session = request.getSession(true);
            // Kept in the field so auth() can drop the session later if the whole authentication
            // fails.
            sessionUserId = (Integer) session.getAttribute(USER_ID_ATTRIBUTE);

            if (sessionUserId == null) {
                return false;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Found userID in session: " + sessionUserId);
            }

            user = engine.loadEngineObjectById(User.class, sessionUserId);

            // The session user must exist, be active and logged in, and be
            // either a system administrator or counted as a logged-in user.
            if (user == null
                    || !user.isActive()
                    || !user.isLoggedIn()
                    || (!user.isSystemAdministrator() && !ActiveUserCounterSingleton.getInstance().isUserLogged(user))
                    ) {
                // Drop session and invalidate as its pretty broke.
                logout(session);
                LOG.debug("Session contained invalid user ID: " + sessionUserId);
                return false;
            }
            return true;
        }

        // Invalidate a session if it contains a user ID.
        public static void logout(HttpSession session) {
            if (session == null) {
                return;
            }
            if (session.getAttribute(USER_ID_ATTRIBUTE) != null) {
                session.invalidate();
            }
        }

        /**
         * Cookie authentication is skipped entirely unless the system property is absent or equals
         * "show" ignoring case. Example: a value of "none" makes this return false at once.
         */
        private boolean authByCookie() throws ServletException {
            String ssoLogoutRedirectUrl = System.getProperty("smartbear.ccollab.sso.logout.redirect.url", "show");
            if (!"show".equalsIgnoreCase(ssoLogoutRedirectUrl)) {
                return false;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to authenticate request via Cookie");
            }

            Map<String, Cookie> cookies = getRequestCookies();
            Cookie ticketIdCookie = cookies.get(TICKET_ID_COOKIE_NAME);

            if (null == ticketIdCookie) {
                return false;
            }

            // Decoding goes through getCookieValue, matching the URL encoding applied by setCookie
            // and by the POST fallback.
            String ticketId = getCookieValue(ticketIdCookie);
            String login = "";

            if (LOG.isDebugEnabled()) {
                LOG.debug("Cookie contained a ticket");
            }

            if (ticketManager.ticketIsValid(ticketId)) {
                login = ticketManager.getTicketUser(ticketId);
                user = CollabReusable.getEngineUser(login);
            }

            // If user is null user couldn't be authenticated.
            if (null == user
                    || !user.isActive()
                    || !(user.isLoggedIn() && user.isSystemAdministrator()
                    || ActiveUserCounterSingleton.getInstance().isUserLogged(user))) {

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Clearing invalid ticket cookie");
                }

                if (null != ticketId) {
                    // The failed ticket cookie is expired at every path variant, so the browser
                    // stops sending it.
                    clearCookie(TICKET_ID_COOKIE_NAME);
                }

                LOG.debug("authByCookie - failed");
                return false;
            }

            // Set userLogin to use later, but only if the ticket gave a login
            if (!StringUtils.isBlank(login)) {
                userLogin = login;
            }
            LOG.info("authByCookie - success");

            return true;
        }

        /**
         * Follows the same ticket lookup as authByCookie, but it ignores the system property and
         * the logged-in checks, and it never clears cookies. It still assigns this.user as a side
         * effect.
         */
        private User getAuthUserByCookie() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to get authenticated user from request via Cookie");
            }

            Map<String, Cookie> cookies = getRequestCookies();
            Cookie ticketIdCookie = cookies.get(TICKET_ID_COOKIE_NAME);

            if (null == ticketIdCookie) {
                return null;
            }

            String ticketId = getCookieValue(ticketIdCookie);
            String login = "";

            if (LOG.isDebugEnabled()) {
                LOG.debug("Cookie contained a ticket");
            }

            if (ticketManager.ticketIsValid(ticketId)) {
                login = ticketManager.getTicketUser(ticketId);
                user = CollabReusable.getEngineUser(login);
            }

            // If user is null user couldn't be authenticated.
            if (null == user
                    || !user.isActive()
                    ) {
                return null;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("User '" + login + "' authenticated by cookie credentials.");
            }

            return user;
        }

        /**
         * URLDecoder turns "+" into a space and decodes %XX escapes as UTF-8. A malformed escape
         * makes it throw IllegalArgumentException, which is not caught here.
         */
        private String getCookieValue(Cookie cookie) {
            String value = null;
            try {
                value = URLDecoder.decode(cookie.getValue(), COOKIE_VALUE_ENCODING);
            } catch (UnsupportedEncodingException e) {
                LOG.error("Cookie '" + cookie.getName() + "' could not be encoded", e);
                value = cookie.getValue();
            }

            return value;
        }

        /**
         * Only POST requests are considered. An empty password is passed on to the authenticator,
         * while a missing one is rejected. On success an unknown user is created through
         * initializeUser, which fails under local authentication, and an inactive user fails. The
         * last login is then recorded, and LDAP attributes are refreshed when local authentication
         * is off.
         */
        private boolean authByForm() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to authenticate request via Form");
            }
            if (!"POST".equals(request.getMethod())) {
                return false;
            }

            // Check for form based authentication parameters
            String username = request.getParameter(FORM_USERNAME);
            String password = request.getParameter(FORM_PASSWORD);

            // Reject if the username is missing or empty or the password is missing
            if (StringUtils.isEmpty(username) || password == null) {
                return false;
            }
            // Remember the login so that a failed attempt can be logged
            userLogin = username;

            // Attempt to authenticate and return false if authentication
            // fails
            String[] adminRoles = CollabConfig.instance.getAdminRolesArray();
            UserAuthenticator userAuthenticator = UserAuthenticators.getUserAuthenticator();
            UserAuthenticator.AuthenticationResult result =
                    userAuthenticator.authenticateUser(username, password, adminRoles);

            if (result.isSuccess()) {
                // Retrieve the user from the database, even if we authenticated via LDAP,
                // so we always have a User object and so that we persist any LDAP attribute changes
                // back to the database
                user = CollabReusable.getEngineUser(username);
                if (user == null) {
                    // Create it.
                    initializeUser(username, result.isInAdminRole());

                    // Pick up the user we just created.
                    user = CollabReusable.getEngineUser(username);
                }

                // If that failed, authentication fails.
                if (user == null) {
                    return false;
                }
                if (!user.isActive()) {
                    user = null;
                    return false;
                }
                user.setLastLogin(LicenseUtils.getWebUISourceWithAddress(request.getRemoteAddr()));
                user.save(true);

                if (!CollabConfig.instance.isCollaboratorAuthentication()) {
                    // Update the user's LDAP attributes if we authenticated against LDAP
                    user = LdapAuthUtils.updateUserAttributes(user, userAuthenticator, username, password);
                    // Save the user with the LDAP updates
                    user.save();
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("User '" + username + "' authenticated by form credentials.");
                }
                return true;
            } else {
                // loadIssueOrUpdateTicket returns at once unless an earlier step left user set.
                loadIssueOrUpdateTicket();
                return false;
            }
        }

        /**
         * Acts only when user is set. It takes the login from that user and finds or issues a
         * ticket through issueTicketForUser, then issues another with the default lifetime when
         * the result is missing or expired.
         */
        private void loadIssueOrUpdateTicket() {
            if (user == null) {
                return;
            }
            userLogin = user.getLogin();
            issueTicketForUser();

            if (ticket == null || ticket.isExpired()) {
                ticketManager.issueTicketWithDefaultTtl(userLogin);
            }
        }

        /**
         * Checks the same credentials as authByForm, but never creates users, records logins or
         * updates LDAP data. It returns null for an unknown or inactive user and still assigns
         * this.user.
         */
        private User getAuthUserByForm() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to get authenticated user from request via Form");
            }
            if (!"POST".equals(request.getMethod())) {
                return null;
            }

            // Check for form based authentication parameters
            String username = request.getParameter(FORM_USERNAME);
            String password = request.getParameter(FORM_PASSWORD);

            // Reject if the username is missing or empty or the password is missing
            if (StringUtils.isEmpty(username) || password == null) {
                return null;
            }

            // Attempt to authenticate and return null if authentication
            // fails
            String[] adminRoles = CollabConfig.instance.getAdminRolesArray();
            UserAuthenticator userAuthenticator = UserAuthenticators.getUserAuthenticator();
            UserAuthenticator.AuthenticationResult result =
                    userAuthenticator.authenticateUser(username, password, adminRoles);

            if (result.isSuccess()) {
                // Retrieve the user from the database, even if we authenticated via LDAP
                user = CollabReusable.getEngineUser(username);
                if (user == null
                        || !user.isActive()) {
                    return null;
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("User '" + username + "' authenticated by form credentials.");
                }
                return user;
            }
            return null;
        }


        /**
         * A ticket sent in the ticket header is tried first. If it is missing, expired or belongs
         * to another user, Basic credentials from the Authorization header are checked, and a
         * success issues a fresh ticket. A valid ticket with the invalidate header is invalidated,
         * and the request fails. Otherwise the ticket owner must exist and be active, or the
         * ticket is invalidated.
         */
        private boolean authByHeader() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to authenticate request via Headers");
            }

            AuthHeaders authHeaders = new AuthHeaders(request);

            // try and load a cached ticket
            this.ticket = loadLoginTicket(authHeaders, ticketManager);
            if (!isValid(ticket)) {
                this.ticket = doBasicAuth(authHeaders, ticketManager);
            }

            // The Authorization username is recorded even when the ticket path authenticated, so a
            // failed attempt can be logged by that name.
            if (!StringUtils.isBlank(authHeaders.username)) {
                userLogin = authHeaders.username;
            }

            if (null != ticket) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Found ticket: " + ticket);
                }

                if (authHeaders.isInvalidateRequest() && isValid(ticket)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Invalidating ticket: " + ticket);
                    }
                    ticketManager.invalidateTicket(ticket);
                    ticket = null;
                    return false;
                } else {
                    user = CollabReusable.getEngineUser(ticket.getUsername());
                    if (user == null || !user.isActive()) {
                        ticketManager.invalidateTicket(ticket);
                        ticket = null;
                        user = null;
                        return false;
                    }

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Saving ticket: " + ticket);
                    }

                    // Returns the ticket uid in a response header, so the client can send it back
                    // in the ticket header instead of its password.
                    response.setHeader("WWW-authenticate-CodeCollabTicket", ticket.getUid());
                    response.setHeader("WWW-authenticate-CodeCollabTicket", ticket.getUid());
                    return true;
                }
            }

            return false;
        }

        /**
         * Loads a ticket in the same way as authByHeader, but looks the user up by the
         * Authorization username rather than by the ticket owner. It never invalidates tickets and
         * assigns this.ticket and this.user as side effects.
         */
        private User getAuthUserByHeader() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to get  authenticated user from request via Headers");
            }

            AuthHeaders authHeaders = new AuthHeaders(request);

            // try and load a cached ticket
            this.ticket = loadLoginTicket(authHeaders, ticketManager);
            if (!isValid(ticket)) {
                this.ticket = doBasicAuth(authHeaders, ticketManager);
            }

            if (null != ticket) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Found ticket: " + ticket);
                }

                user = CollabReusable.getEngineUser(authHeaders.username);
                if (user != null && user.isActive()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("User '" + authHeaders.username + "' authenticated by form credentials.");
                    }
                    return user;
                }
            }
            return null;

        }

        /**
         * Creates a non-SSO user, so it is refused under local authentication.
         */
        private boolean initializeUser(String username, boolean inAdminRole) {
            return initializeUser(username, inAdminRole, false);
        }

        /**
         * The login is stripped of surrounding spaces, e.g. " bob " becomes "bob". The user is
         * created, all changes are saved, and the user is reloaded by id into the user field. Any
         * CollabException, including the local-authentication refusal, is logged and answered with
         * a 500 status, and the method returns false.
         */
        private boolean initializeUser(String username, boolean inAdminRole, boolean isSSOAuth) {
            // Strip leading and trailing spaces from the login name
            username = StringUtils.strip(username, " ");
            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("setPageContext: creating new user for: " + username);
                }

                // Local accounts are not created automatically unless authenticated by SSO
                if (!isSSOAuth && CollabConfig.instance.isCollaboratorAuthentication()) {
                    throw new CollabException("User account must be created by an administrator.");
                } else {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Creating user for authenticated login: " + username);
                    }
                }

                // If we're here then just create a new person
                User newUser = engine.userCreate(username);

                if (newUser == null) {
                    throw new CollabException("Failed to create user in database with login: '"
                            + username + "' ");
                }

                engine.saveAll();
                // Reload the created user
                user = engine.loadEngineObjectById(User.class, newUser.getId());
                if (inAdminRole) {
                    user.setIsAdministrator(true);
                }
                return true;
            } catch (CollabException ce) {
                LOG.error("Could not create user for authenticated user: " + username, ce);
                try {
                    // sendError changes the response status, which the filter's status check acts
                    // on when SSO is enabled. An IOException from it is ignored.
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (IOException e) {
                    // Gobble
                }
                return false;
            }
        }

        /**
         * Loads the ticket named by the ticket header, if one was sent. When the Authorization
         * header also names a user, the ticket is kept only if its owner matches ignoring case.
         * Example: owner "Alice" with header user "alice" keeps the ticket, while "bob" discards
         * it. Expiry is not checked here; callers use isValid.
         */
        private LoginTicket loadLoginTicket(AuthHeaders authHeaders, AuthTicketManager ticketManager) {
            LoginTicket ticket = null;
            if (StringUtils.isNotBlank(authHeaders.ticketId)) {
                ticket = ticketManager.loadTicketById(authHeaders.ticketId);
                if (null != ticket
                        && null != authHeaders.username
                        && !authHeaders.username.equalsIgnoreCase(ticket.getUsername())) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Ticket does not belong to user " + authHeaders.username);
                    }
                    ticket = null;
                }
            }
            return ticket;
        }

        /**
         * Needs both a username and a password from the Authorization header. A successful check
         * creates an unknown user, then issues a new ticket every time instead of reusing one. The
         * last login is recorded only for a user not already logged in, and LDAP attributes are
         * refreshed when local authentication is off.
         */
        private LoginTicket doBasicAuth(AuthHeaders authHeaders, AuthTicketManager ticketManager) {

            LOG.debug("Attempting to authenticate request via Basic Auth");

            // Bail out if we don't have full credentials
            if (!authHeaders.useBasicAuth()) {
                return null;
            }

            String username = authHeaders.username;
            String password = authHeaders.password;

            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to authenticate user: " + username);
            }

            String[] adminRoles = CollabConfig.instance.getAdminRolesArray();
            UserAuthenticator userAuthenticator = UserAuthenticators.getUserAuthenticator();
            UserAuthenticator.AuthenticationResult result = userAuthenticator.authenticateUser(username, password, adminRoles);

            if (result.isSuccess()) {

                if (null == CollabReusable.getEngineUser(username)) {
                    initializeUser(username, result.isInAdminRole());
                }

                LoginTicket ticket = ticketManager.issueTicketWithDefaultTtl(username);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("User '" + username + "' authenticated by basic credentials.");
                }
                // Retrieve the user from the database, even if we authenticated via LDAP,
                // so we always have a User object and so that we persist any LDAP attribute changes
                // back to the database
                user = CollabReusable.getEngineUser(username);
                if (!user.isLoggedIn()) {
                    user.setLastLogin(LicenseUtils.getWebUISourceWithAddress(request.getRemoteAddr()), false);
                    user.save();
                }
                if (!CollabConfig.instance.isCollaboratorAuthentication()) {
                    // Update the user's LDAP attributes if we authenticated against LDAP
                    user = LdapAuthUtils.updateUserAttributes(user, userAuthenticator, username, password);
                    // Save the user with the LDAP updates
                    user.save();
                }
                return ticket;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("User '" + username + "' failed to authenticate.");
                    LOG.debug("Authenticator error message: " + result.getErrorMessage());
                }
            }

            return null;
        }


        /**
         * Any user id that differs from the stored one, including the case of no stored id,
         * invalidates the session and starts a new one. A first login therefore also gets a new
         * session. Example: a session holding 7 and userId 9 gives a new session holding 9, while
         * 9 and 9 keeps the session. A null userId keeps the session, and per the servlet API
         * setting a null attribute removes it.
         */
        public static HttpSession updateOrRecreateSessionUserId(HttpServletRequest request, Integer userId) {
            HttpSession session = request.getSession(true);
            if (userId != null && !userId.equals(session.getAttribute(USER_ID_ATTRIBUTE))) {
                session.invalidate();
                session = request.getSession(true);
            }
            session.setAttribute(USER_ID_ATTRIBUTE, userId);
            return session;
        }

        /**
         * Returns whatever user the stored id resolves to, with no active or logged-in check.
         */
        public static User getUserFromSession(HttpSession session) {
            if (session == null) {
                return null;
            }

            User user = null;
            Integer userId = (Integer) session.getAttribute(USER_ID_ATTRIBUTE);
            if (userId != null) {
                user = CollabReusable.getEngineUser(userId);
            }

            return user;
        }

        /**
         * Tries header, cookie and form credentials in that order, skipping the session. It
         * neither stores anything in the session nor sets the current user, but it does overwrite
         * this.user and this.ticket. A ServletException is logged, and the user found so far is
         * returned.
         */
        public User getUserFromRequest() {
            User user = null;
            try {
                user = getAuthUserByHeader();
                if (user == null) {
                    user = getAuthUserByCookie();
                }
                if (user == null) {
                    user = getAuthUserByForm();
                }
            } catch (ServletException e) {
                LOG.error("Failed to authenticate user due to unexpected exception.", e);
            }
            return user;
        }

        /**
         * The logout source is saved on the thread's current user. The session is invalidated only
         * when the requested session id is still valid. Every cookie the request carried is then
         * sent back with max age 0 and a null value, keeping the path read from the request
         * cookie.
         */
        public void logoutUser(String source) {
            User user = CollabReusable.getCurrentUser();
            if (user != null) {
                user.setLastLogout(source);
                user.save(true);
            } else {
                LOG.error("User is null while logout");
            }

            HttpSession session = request.getSession(false);

            if (request.isRequestedSessionIdValid() && session != null) {
                session.invalidate();
            }

            Cookie[] cookies = request.getCookies();
            if (cookies == null) {
                return;
            }
            for (Cookie cookie : cookies) {
                cookie.setMaxAge(0);
                cookie.setValue(null);
                cookie.setPath(cookie.getPath());
                response.addCookie(cookie);
            }
        }

        /**
         * Reads only the thread's current user, which auth() sets on success; the overload adds
         * nothing beyond a null check on the request.
         */
        public static boolean isLoggedIn() {
            return null != CollabReusable.getCurrentUser();
        }

        public static boolean isLoggedIn(HttpServletRequest request) {
            if (null == request) {
                return false;
            }

            return null != CollabReusable.getCurrentUser();
        }

        private boolean isValid(LoginTicket ticket) {
            return null != ticket && !ticket.isExpired();
        }

        /**
         * Snapshot of the ticket, invalidate and Authorization headers for one request. The
         * Authorization header is parsed as Basic credentials by the XML-RPC HttpUtil, and
         * username and password stay null when it gives none.
         */
        private static final class AuthHeaders {
            private final String invalidate;
            private final String ticketId;
            private final String username;
            private final String password;

            private AuthHeaders(HttpServletRequest request) {
                XmlRpcHttpRequestConfigImpl xmlRequestConfig = new XmlRpcHttpRequestConfigImpl();
                this.invalidate = StringUtils.defaultIfEmpty(request.getHeader("WWW-invalidate-CodeCollabTicket"), request.getHeader("WWW-invalidate-CodeCollabTicket"));
                this.ticketId = StringUtils.defaultIfEmpty(request.getHeader("WWW-authenticate-CodeCollabTicket"), request.getHeader("WWW-authenticate-CodeCollabTicket"));
                HttpUtil.parseAuthorization(xmlRequestConfig, request.getHeader("Authorization"));
                this.username = xmlRequestConfig.getBasicUserName();
                this.password = xmlRequestConfig.getBasicPassword();
            }

            /**
             * Both values must be present; an empty password still counts.
             */
            private boolean useBasicAuth() {
                return null != username && null != password;
            }

            /**
             * True whenever the invalidate header was sent, whatever its value.
             */
            private boolean isInvalidateRequest() {
                return null != invalidate;
            }
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Entries are split on commas and trimmed, e.g. "/a.jsp, /b.jsp" gives "/a.jsp" and
        // "/b.jsp". Splitter keeps empty entries from inputs like "a,,b".
        String secureContentStr = filterConfig.getInitParameter(SECURE_CONTENT_PARAM);
        if (!StringUtils.isEmpty(secureContentStr)) {
            secureContentList.addAll(Splitter.on(",").trimResults().splitToList(secureContentStr));
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Chooses the page text from the last exception recorded by CollabReusable. A message
     * containing "jdbc" gives a missing-driver title and an HTML message, with guidance for the
     * SQL Server, Oracle and MySQL driver class names it recognizes. Any other message becomes the
     * title, and no exception gives a generic connection title. Either way,
     * CollabUtils.printErrorPage renders the result.
     */
    private void computeErrorPage(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        Exception e = CollabReusable.getLastManagerException();
        String title = "";
        String message = "";
        if (e != null) {
            if (e.getMessage().contains("jdbc")) {
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append("You need to install DB driver to Collaborator Server.<br/>");
                messageBuilder.append("More information about configuring ");
                if (e.getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
                    messageBuilder.append("SQL Server with Collaborator is available in the ");
                    messageBuilder.append("<a href=\"https://support.welvitro.com/viewarticle/91510/\">Ownert's Manual</a>");
                } else if (e.getMessage().contains("oracle.jdbc.driver.OracleDriver")) {
                    messageBuilder.append("Oracle with Collaborator is available in the ");
                    messageBuilder.append("<a href=\"https://support.welvitro.com/viewarticle/91511/\">Ownert's Manual</a>");
                } else if (e.getMessage().contains("com.mysql.jdbc.Driver") || e.getMessage().contains("com.mysql.cj" +
                        ".jdbc.Driver")) {
                    messageBuilder.append("MySQL Server with Collaborator is available in the ");
                    messageBuilder.append("<a href=\"https://support.welvitro.com/viewarticle/91507/\">Ownert's " +
                            "Manual</a>");
                }
                title = "DB driver is missing";
                message = messageBuilder.toString();

            } else {
                title = e.getMessage();
            }
        } else {
            title = "Could not acquire connection to initialize database. Check server log file.";
        }
        CollabUtils.printErrorPage(req, res, title, message);
    }
}
