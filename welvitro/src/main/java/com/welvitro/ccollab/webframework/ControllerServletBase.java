/*
 * Serves every web request: it forces UTF-8, wraps multipart uploads, disables caching,
 * initialises the database layer, and then dispatches to a Controller looked up by name. `service`
 * owns the request lifecycle and always closes the session and the response. `dispatchRequest`
 * first asks `getControllerNameAndHandleDatabaseUpgrades` for a page name. It then picks a
 * controller based on login state. Next it lets the controller replace itself through
 * `setPageContext` until it settles, and finally lets the chosen controller write the response.
 * Subclasses supply the security mode, the default content type and the default page.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.AuthTicketFilter;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.CollaboratorInitializationListener;
import com.welvitro.ccollab.PeriodicTasks;
import com.welvitro.ccollab.SingleServerCheck;
import com.welvitro.ccollab.cache.ServletStateManager;
import com.welvitro.ccollab.controllers.Home;
import com.welvitro.ccollab.controllers.Login;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubPollingService;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.rpc.ServletUtils;
import com.welvitro.upload.MultipartRequestWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * All calls go through here.
 */
public abstract class ControllerServletBase extends HttpServlet {
    private static final long serialVersionUID = -2989614287620797117L;
    protected static final Log log = LogFactory.getLog(ControllerServlet.class);

    private static final String LOGIN_PAGE = "login.jsp";
    private static final String LOGIN_RETRY_PAGE = "login-retry.jsp";

    /**
     * When this returns false, any controller that requires login is redirected or refused instead
     * of being rendered.
     */
    protected abstract boolean isSecure();

    protected abstract String getDefaultContentType();

    /**
     * Tries the writer first and falls back to the output stream, because a servlet response
     * throws IllegalStateException when the other of the two has already been obtained. Failures
     * are only traced, so closing never raises.
     */
    private void closeQuietly(HttpServletResponse response) {
        try {
            response.getWriter().close();
        }
        catch (IllegalStateException | IOException e) {
            log.trace("Can't close response writer", e);
            try {
                response.getOutputStream().close();
            }
            catch (IllegalStateException | IOException e2) {
                log.trace("Can't close response outputstream", e2);
            }
        }
    }

    @Override
    protected final void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        long startTime = System.currentTimeMillis();
        boolean hasError = false;

        //We need UTF-8
        request.setCharacterEncoding("UTF-8");

        // The wrapper replaces the request before the session, the parameters or the controllers
        // see it, so all later code reads through it.
        if (FileUpload.isMultipartContent(request))
            request = new MultipartRequestWrapper(request);

        HttpSession session = request.getSession();

        response.setContentType(getDefaultContentType());
        response.setCharacterEncoding("UTF-8");

        ServletUtils.setNoCache(response);

        try {
            // When the database is not ready, `engine` stays null. The dispatch path then reports
            // an initialization error page rather than failing here.
            boolean databaseReady = CollabReusable.init(request);
            Engine engine = null;
            if (databaseReady)
                engine = CollabReusable.getEngine(request);

            dispatchRequest(request, response, session, engine);
        }
        catch (Throwable e) {
            //log the error
            //special case: if the exception has an empty stack trace, also log the request details

            StackTraceElement[] trace = e.getStackTrace();
            // An empty stack trace gives no clue to the source, so the method, path, local
            // address, remote user and every parameter are logged as well.
            if (trace == null || trace.length == 0) {
                StringBuilder requestDescription = new StringBuilder();
                requestDescription.append(request.getMethod()).append(' ').append(request.getPathInfo());
                requestDescription.append("\n\t").append(request.getLocalAddr()).append('(').append(request.getLocalName()).append("):").append(request.getLocalPort());
                requestDescription.append("\n\t").append(request.getRemoteUser());
                Map<String, String[]> params = request.getParameterMap();
                for (Map.Entry<String, String[]> entry : params.entrySet())
                    requestDescription.append("\n\t").append(entry.getKey()).append('=').append(Arrays.asList(entry.getValue()));

                log.warn("Exception inexplicably has no stacktrace for request:\n" + requestDescription, e);
            }
            log.error("Exception in top-level controller", e);
            hasError = true;
        }
        finally {
            // Passes false only when dispatch threw, so the session is closed differently after a
            // failed request.
            CollabReusable.closeSession(!hasError);
            closeQuietly(response);
        }
        long endTime = System.currentTimeMillis();
        // Elapsed wall-clock milliseconds are recorded for every request that reaches this point,
        // including failed ones, because the exception was already caught.
        ServletStateManager.INSTANCE.registerWebAppServletHit(endTime - startTime);
    }

    /**
     * Rebuilds the target for the login redirect: leading slashes are stripped and every parameter
     * value is repeated. For example, servlet path "//go" with page=Review and id=3,4 gives
     * "go?page=Review&id=3&id=4". Names and values are not URL-encoded, and with no parameters the
     * result ends in "?".
     */
    private String getServletPathAndParams(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        servletPath = servletPath.replaceAll("^/+", "");
        StringBuilder paramsBuilder = new StringBuilder();
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement();
            String[] paramValues = request.getParameterValues(paramName);
            for (String paramValue : paramValues) {
                if (paramsBuilder.length() > 0) paramsBuilder.append("&");
                paramsBuilder.append(String.format("%s=%s", paramName, paramValue));
            }
        }
        return String.format("%s?%s", servletPath, paramsBuilder.toString());
    }

    private void dispatchRequest(HttpServletRequest request, HttpServletResponse response, HttpSession session, Engine engine) throws Throwable {
        String controllerName = getControllerNameAndHandleDatabaseUpgrades(request, response, engine);
        // A null name means an error page or an error status was already sent.
        if (controllerName == null) return; // response has already been written

        // The name can still be blank here, for example when it is only whitespace or the upgrade
        // path's default page is blank, so fall back to the default page.
        if (StringUtils.isBlank(controllerName))
            controllerName = getDefaultPage();
        Controller controller;

        // Login pages always render Home, whatever page was asked for. Unauthenticated users only
        // get a Login controller when the requested controller asks for a redirect; otherwise they
        // also get Home. An unknown or disabled page name throws from `loadController` even before
        // login.
        if (isLoginPage(request))
            controller = new Home();
        else if (!AuthTicketFilter.RequestAuthenticator.isLoggedIn(request)) {
            controller = loadController(controllerName);
            if (controller.isWantLoginRedirect()) {
                String redirectTo = getServletPathAndParams(request);
                controller = new Login(redirectTo);
            }
            else
                controller = new Home();
        }
        else
            controller = loadController(controllerName);

        // A URI ending in login-retry.jsp also counts as a login page, so Home gets the
        // failed-login error appended.
        if (isFailedLoginPage(request))
            controller.appendError("Could not authenticate using the username and password provided.");

        // On a non-secure servlet, a login-only controller is not rendered. The browser is sent a
        // 302 with a Location header pointing at the request URI after `stripPublicPathPart`.
        if (!isSecure())
            if (controller.requiresLogin()) {
                // redirect
                response.setHeader("Location", CommonHtml.stripPublicPathPart(request.getRequestURI()));
                response.sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
                return;
            }

        // `setPageContext` returns either the same controller or a replacement. Replacements are
        // compared by identity and re-run until one returns itself, so a controller that keeps
        // returning new instances would loop indefinitely.
        boolean setControllerContextAgain = true;
        while (setControllerContextAgain) {
            setControllerContextAgain = false;
            Controller redirect = controller.setPageContext(engine, request, response, session);

            if (redirect != controller) {
                controller = redirect;
                setControllerContextAgain = true;
                // A replacement that requires login on a non-secure servlet gets a 403 instead of
                // the 302 used for the first controller.
                if (!isSecure())
                    if (controller.requiresLogin()) {
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
            }
        }

        // The content type set in `service` is overridden by the final controller's MIME type
        // before its headers and body are written.
        response.setContentType(controller.getMimeType());
        controller.configureResponseHeaders();
        controller.emitResponse();
    }

    /**
     * If we are upgrading a database, this method performs the upgrade and
     * returns the default page. Otherwise, it validates database and returns what page the user requested.
     */
    protected String getControllerNameAndHandleDatabaseUpgrades(HttpServletRequest request, HttpServletResponse response, Engine engine) throws IOException, ServletException {
        // The checks run in a fixed order: application initialised, a single context registration,
        // an engine present, a valid database, then `SingleServerCheck`. Each failure writes its
        // own page and returns null, so later checks can assume the earlier ones passed.
        String controllerName;
        // handle "upgrade" case first
        if ("initdb".equals(request.getParameter("updatecmd"))) {
            if (tryUpgrade(engine, response)) {
                controllerName = getDefaultPage();
            }
            else {
                return null;
            }
        }
        else {
            if (!CollabUtils.isApplicationInitialized()) {
                CollabUtils.printInitializationErrorMessage(request, response);
                return null;
            }
            Integer contextPathCounter = Integer.getInteger(CollaboratorInitializationListener.getContextPathCounterProperty());
            // A count above 1 means the same application was deployed more than once. The context
            // path is HTML-encoded because it is placed into the error page text.
            if (contextPathCounter.intValue() > 1) {
                String contextPath = CollabReusable.getContextPath();
                contextPath = StringUtils.defaultIfEmpty(contextPath, "(root)");
                contextPath = ESAPI.encoder().encodeForHTML(contextPath);
                String message = "There are " + contextPathCounter + " instances of " + Product.current.getProductName() + " registered at '" + contextPath +
                        "' - check for extra *.xml files in <collab server install dir>/tomcat/conf/Catalina/localhost";
                CollabUtils.setErrorMessage("Fatal Configuration Error", message);
                CollabUtils.printApplicationErrorPage(request, response);
                return null;
            }
            if (engine == null) {
                CollabUtils.printInitializationErrorMessage(request, response);
                return null;
            }
            if (!CollabUtils.isDatabaseValid(engine)) {
                CollabUtils.printDatabaseInvalidErrorMessage(engine, request, response);
                return null;
            }
            // assert: database is ready for us to use

            String error = SingleServerCheck.check(engine);
            if (error != null) {
                CollabUtils.printErrorPage(request, response, "Concurrency Exception", error);
                return null;
            }

            controllerName = request.getParameter("page");
            if (controllerName == null || controllerName.length() == 0) {
                controllerName = getDefaultPage();
            }
        }
        return controllerName;

    }

    /**
     * Periodic tasks are stopped for the duration of the upgrade and restarted in the finally
     * block, as is GitHub polling, whether the upgrade succeeds or fails. A null engine returns
     * false at once, before the tasks are touched.
     */
    private boolean tryUpgrade(Engine engine, HttpServletResponse response) throws IOException {
        if (engine == null) {
            return false;
        }

        try {
            PeriodicTasks.stopPeriodicTasks();
            engine.upgradeDataStore(false);
        }
        catch (Throwable e) {
            log.error("Critical error upgrading database.", e);
            // The exception message is included in the 500 status text, and false is returned so
            // the caller treats the response as written.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "A critical error occurred while upgrading the database: " + e.getMessage() + "  Please contact customer support.");
            return false;
        }
        finally {
            PeriodicTasks.startPeriodicTasks();
            GitHubPollingService.startAfterInit();
        }

        return true;
    }

    protected final Controller loadController(String controllerName) throws ServletException {
        //try to load as a class
        Class controllerClass = null;
        try {
            // The class name is the package prefix plus the page name exactly as requested. For
            // example, "Home" becomes "com.welvitro.ccollab.controllers.Home", which is why the
            // package must end with a dot.
            controllerClass = Class.forName(new StringBuilder(80).append(getControllerPackage()).append(controllerName).toString());
        }
        catch (ClassNotFoundException e) {
            // ignore
        }

        if (controllerClass == null) {
            // A missing class or a disabled controller becomes a ServletException. It propagates
            // to `service`, where it is logged as an error.
            throw new ServletException("No controller for: " + controllerName);
        }
        else {
            Controller controller = Controller.loadByClass(controllerClass);
            if (!controller.isEnabled())
                throw new ServletException(controllerName + " is disabled");

            return controller;
        }
    }

    /**
     * Subclasses may override this to load controllers from a different package.
     *
     * @return the Java package in which controllers are looked up by name.
     *         This value should always end with a dot ('.').
     */
    protected String getControllerPackage() {
        return "com.welvitro.ccollab.controllers.";
    }

    protected abstract String getDefaultPage();

    private void logRequestAndSessionAttributes(HttpServletRequest request, HttpSession session) {
        log.fatal("Request: Path: " + request.getRequestURL());
        log.fatal("Request: Remote Port: " + request.getRemotePort());
        Enumeration<?> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String key = (String)headerNames.nextElement();
            Enumeration<?> headerValues = request.getHeaders(key);
            while (headerValues.hasMoreElements()) {
                log.fatal("Browser Header: " + key + "=" + headerValues.nextElement());
            }
        }

        Enumeration<?> attributeNames = session.getAttributeNames();
        while (attributeNames.hasMoreElements()) {
            String key = (String)attributeNames.nextElement();
            log.fatal("HttpSession: " + key + "=" + session.getAttribute(key));
        }
    }

    /**
     * Matches by URI suffix only, so any path ending in login-retry.jsp counts, regardless of
     * directory or query.
     */
    static boolean isFailedLoginPage(HttpServletRequest request) {
        String uri = request.getRequestURI();
        return uri.endsWith(LOGIN_RETRY_PAGE);
    }

    static boolean isLoginPage(HttpServletRequest request) {
        String uri = request.getRequestURI();
        return uri.endsWith(LOGIN_PAGE) || uri.endsWith(LOGIN_RETRY_PAGE);
    }

}
