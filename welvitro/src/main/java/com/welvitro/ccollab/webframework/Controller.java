package com.welvitro.ccollab.webframework;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.AuthTicketFilter;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.cache.ServletStateManager;
import com.welvitro.ccollab.controllers.AdminStarter;
import com.welvitro.ccollab.controllers.Logout;
import com.welvitro.ccollab.controllers.SystemDump;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.LicenseUtils;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemesManager;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.util.TimingLogger;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for all web interface controllers
 */
public abstract class Controller extends FormContainer {
    public static final String SESSION_USER_ID_ATTRIBUTE = "userid";

    // obsolete user id cookie, cleared whenever it is still sent by the browser
    private static final String USER_ID_COOKIE_NAME = "ccollab-user-id";
    private static final Log LOG = LogFactory.getLog(Controller.class);
    protected static final CollabConfig serverProperties = CollabConfig.instance;
    public static final String METHOD_POST = "POST";

    /**
     * Whether the controller is enabled.
     * By default, true
     */
    private boolean enabled = true;

    /**
     * Whether the page is hidden.
     * By default, false.
     */
    private boolean isHidden = false;

    /* flag if this target needs to be redirected to login page before processing the request
    * if user not logged in
    * By default, true = redirect if user not logged in
    */
    private boolean isWantLoginRedirect = true;

    /**
     * Writes the response of this controller.
     *
     * @throws IOException     in case of IO problems
     * @throws CollabException if unrecoverable error occurred
     */
    abstract public void emitResponse() throws IOException, CollabException;

    /**
     * No-op hook; subclasses override it to add headers.
     */
    public void configureResponseHeaders() {
    }

    public IconImage getIcon() {
        return null;
    }

    /**
     * Do not require user authentication.
     * This will be used by introductory pages, such as login or "about".
     *
     * @return whether this page can be used by guests
     */
    public boolean requiresLogin() {
        // Returning false also skips the inactive-account and logged-off checks, which both return
        // null for such pages.
        return true;
    }

    /**
     * Update the last activity time on load
     *
     * @return true to update the last activity time on load
     */
    public boolean isUserActivityUpdatedOnLoad() {
        return true;
    }

    /**
     * Whether user interface page wrapper should use HTML for this controller.
     *
     * @return true if wrapper should be in HTML
     */
    public boolean wantPageWrapper() {
        return true;
    }

    public String getMimeType() {
        return "text/html";
    }

    /**
     * Only an exact "application/json" matches. A value with parameters such as a charset, or a
     * missing content type, gives false.
     */
    public boolean isAsyncCall() {
        String contentType = getRequest().getContentType();
        return "application/json".equals(contentType);
    }

	/**
	 * Review associated with this page, used when registering user activity.
	 **/
    public Review getAssociatedReview() {
		return null;
	}

    public Log getLog() {
        return LOG;
    }

    //-------------- Forms and messages

    protected Set<? extends Component> getComponents() {
        return Collections.emptySet();
    }

    /**
     * Returns forms for this controllable entity.
     *
     * @return list of forms for this controllable entity
     */
    public List<Form> getForms() {
        // The controller's own forms come first, then each component's in iteration order.
        List<Form> forms = new ArrayList<Form>(super.getForms());
        for (Component component : getComponents()) {
            forms.addAll(component.getForms());
        }
        return forms;
    }

    public Set<String> getEncodedMessages() {
        // LinkedHashSet keeps the first-seen order and drops messages repeated by components.
        Set<String> encodedMessages = new LinkedHashSet<String>(super.getEncodedMessages());
        for (Component component : getComponents()) {
            encodedMessages.addAll(component.getEncodedMessages());
        }
        return encodedMessages;
    }

    public Set<String> getEncodedWarnings() {
        Set<String> encodedWarnings = new LinkedHashSet<String>(super.getEncodedWarnings());
        for (Component component : getComponents()) {
            encodedWarnings.addAll(component.getEncodedWarnings());
        }
        return encodedWarnings;
    }

    public Set<String> getEncodedErrors() {
        Set<String> encodedErrors = new LinkedHashSet<String>(super.getEncodedErrors());
        for (Component component : getComponents()) {
            encodedErrors.addAll(component.getEncodedErrors());
        }
        return encodedErrors;
    }

    //-------------- Setup

    /**
     * Initializes controller and its components.
     *
     * @throws CollabException if error occurred during init
     */
    public void doInit() throws CollabException {
        super.doInit();

        // Each component initialises after the controller's own doInit. Its fingerprint is stored
        // in page state as "<name>_fingerPrint".
        Set<? extends Component> components = getComponents();
        List<String> componentNames = new ArrayList<String>(components.size());

        for (Component component : components) {
            String componentName = component.getName();

            component.doInit();
            registerPageState(componentName + "_fingerPrint", component.getFingerPrint());
            componentNames.add(componentName);
        }

        // Components "a" and "b" give "component"="a,b". The entry is written only when there is
        // at least one component.
        if (!components.isEmpty()) {
            overridePageState("component", Joiner.on(',').join(componentNames));
        }
    }

    /**
     * Performs page loading actions of the components.
     *
     * @param fillFormSuccessful true if all forms are updated successfully, false otherwise.
     * @return null if page is loaded successfully, redirect controller otherwise.
     * @throws CollabException if error occurred during load
     */
    public Controller doPageLoad(boolean fillFormSuccessful) throws CollabException {
        // Stays null when there are no components.
        Controller redirect = null;

        // Components load in getComponents() iteration order. The first one returning a redirect
        // stops the rest. A component that throws has its error recorded, and the loop continues
        // with the next one.
        for (Component component : getComponents()) {
            try {
                redirect = component.doPageLoad(fillFormSuccessful);
            } catch (CollabException e) {
                appendError(e);
            }

            if (redirect != null) {
                break;
            }
        }

        return redirect;
    }

    /**
     * Initializes controllable entity for the given page context.
     *
     * @param engine          engine to use for data access
     * @param request         HTTP request object
     * @param response        HTTP response object
     * @param session         User interface session
     * @return redirect controller if content creation should be aborted, this otherwise.
     */
    public final Controller setPageContext(Engine engine, HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        setEngine(engine);

        getPageState().setHttpContext(request, response, session);

        // set basic context URL into the class
        servletBaseUrl = request.getRequestURL();
        contextUrl = request.getContextPath();
        if (LOG.isDebugEnabled()) {
            LOG.debug("setPageContext: requesting=" + servletBaseUrl);
        }

        // remove the obsolete user id cookie if the browser still sends it
        clearOldStyleCookies(request, response);

        if (AuthTicketFilter.RequestAuthenticator.isLoggedIn(request)) {
            userCurrent = CollabReusable.getCurrentUser();

            if (LOG.isDebugEnabled()) {
                LOG.debug("setPageContext: requiresLogin="+requiresLogin() + "; current user="+userCurrent);
            }

            // The inactive-account check runs before the logged-off check, so a disabled account
            // gets the "disabled" error rather than the logged-off warning. Both return before any
            // activity is registered.
            Controller redirect = getLogoutIfInactive(userCurrent);
            if (redirect != null) {
                return redirect;
            }

            redirect = getLogoutPageIfAlreadyLoggedOff(userCurrent);
            if (redirect != null) {
                return redirect;
            }

            if (isUserActivityUpdatedOnLoad()) {
                Workflow.registerUserActivity(userCurrent, getAssociatedReview(), "Web UI");
            }
        }

        // Components get page state, engine and user before formsRegenerate and doPageLoad,
        // because getForms() includes component forms. A guest passes a null user.
        for (Component c : getComponents()) {
            c.setPageState(getPageState());
            c.setEngine(engine);
            c.setCurrentUser(userCurrent);
        }

        // This will repopulate HTTP parameters into form objects
        boolean fillFormSuccessful = formsRegenerate(true);

        // Initialization, REDIRECTION if needed
        Controller redirect = null;
        try {
            redirect = doPageLoad(fillFormSuccessful);
        } catch (CollabException e) {
            appendError(e);
        }

        // Errors and messages of this controller and of every component move to the redirect
        // target so they appear on the next page. Pending changes are saved because processing of
        // this page stops here.
        if (redirect != null) {
            forwardErrorsAndMessages(redirect);
            for (Component component : getComponents()) {
                component.forwardErrorsAndMessages(redirect);
            }

            // write pending changes before redirecting
            engine.saveAll();

            return redirect;
        }

        return this;
    }

	private void clearOldStyleCookies(HttpServletRequest request, HttpServletResponse response) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Only this cookie name is cleared. It is sent back with an empty value and max
                // age 0, plus a raw Set-Cookie header with an expiry in the past.
                if (USER_ID_COOKIE_NAME.equals(cookie.getName())) {
                    cookie.setValue("");
                    cookie.setMaxAge(0);
                    response.addCookie(cookie);
                    // Add the header also
                    getResponse().addHeader("Set-Cookie",
                        USER_ID_COOKIE_NAME + "=\"\"; Expires=Thu, 01-Jan-1970 00:00:10 GMT; Path=");
                }
            }
        }
    }

	/**
	 * Emits an empty form named "pageVariables" used to pass page variables.
	 */
	protected void emitPageVariableForm(HtmlWriter out) throws IOException {
		Form registeredVariablesForm = new Form();
		registeredVariablesForm.setName("pageVariables");
		registeredVariablesForm.printFormStart(this, out);
		registeredVariablesForm.printFormEnd(this, out);
	}

    /**
     * Initializes given controller with the page context of this one.
     *
     * @param subPage controller to initialize
     * @return redirect controller if content creation should be aborted, given controller otherwise
     */
    public final Controller forwardPageContext(Controller subPage) {
        // The sub-page shares this engine, request, response and session. Its return value may be
        // a redirect rather than subPage.
        return subPage.setPageContext(engine, getRequest(), getResponse(), getHttpSession());
    }

    public final String getName() {
        return getName(getClass());
    }

    /**
     * "a.b.Home" gives "Home"; a name without a package is returned unchanged.
     */
    public static final String getName(Class<? extends Controller> controllerClass) {
        String fullName = controllerClass.getName();
        int lastDot = fullName.lastIndexOf('.');
        if (lastDot >= 0) {
            return fullName.substring(lastDot + 1);
        }
        return fullName;
    }

    //-------------- Access current user and other similar objects

    /**
     * Returns current user.
     *
     * @return null if guest, otherwise current user.
     */
    public final User getCurrentUser() {
        return userCurrent;
    }

    /**
     * Retrieves current user's theme
     *
     * @return User's theme
     */
    public final IWebUITheme getCurrentUserTheme() {
        User currentUser = getCurrentUser();
        if (currentUser == null) {
            IWebUIThemesManager webUIThemesManager = getEngine().getWebUIThemesManager();
            return webUIThemesManager.getDefaultTheme();
        } else {
            return currentUser.getWebUITheme();
        }
    }

    /**
     * Loads controller by class.
     *
     * @return a controller, or null if could not create
     */
    public static Controller loadByClass(Class<?> controllerClass) {
        try {
            // Requires a public no-argument constructor. Any failure, including a class that is
            // not a Controller, yields null.
            return (Controller) controllerClass.getConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns URL to self.
     *
     * @return URL for this controller with no arguments
     */
    public final String getUrlToSelf() {
        return getUrlToSelf(null);
    }

    /**
     * Returns URL of given page within the web application context.
     *
     * @param page page name
     * @return page URL within the context
     */
    public final String getContextUrl(String page) {
        // Context "/ui" with page "Home" gives "/ui/Home"; context "/" gives "/Home".
        if (contextUrl.endsWith("/")) {
            return (contextUrl + page);
        } else {
            return (contextUrl + "/" + page);
        }
    }

    //-------------- Construction and terminating methods

    /**
     * Performs user logout operations: marking user as "logged out" in the database
     * and logging out the client-side session.
     */
    protected void logout() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("logout(" + userCurrent + ")");
        }

        // A guest (null userCurrent) skips the database update. The session logout below still
        // runs. An IllegalStateException from an already invalidated session is swallowed, so
        // logout finishes either way.
        if (userCurrent != null) {
            userCurrent.setLastLogout(LicenseUtils.getWebUISourceWithAddress(getRequest().getRemoteAddr()));
            userCurrent.save(true);
            userCurrent = null;
        }
        try {
            AuthTicketFilter.RequestAuthenticator.logout(getHttpSession());
        } catch (IllegalStateException ise) {
            // Ignore - session already invalidated
            LOG.debug("Session was already invalidated.");
        }
    }

    /**
     * Validate, update and possibly set up workflow info for current user.
     *
     * @param user user to log in
     * @return redirect controller if user is null, user is not active, DB or authentication
     *         is not supported, or admin starter should be shown; null otherwise
     */
    public Controller login(User user) {
        TimingLogger timing = new TimingLogger(LOG, "Controller.login took {0}.", 1000L);
        timing.start();
        try {

            if (LOG.isDebugEnabled()) {
                LOG.debug("login(id=" + (user == null ? Integer.valueOf(-1) : user.getId()) + ")");
            }

            // A null user is sent straight to Logout; nothing is registered as authenticated.
            if (user == null) {
                return new Logout();
            }

            // check if user is not active
            Controller redirect = getLogoutIfInactive(user);
            if (redirect != null) {
                return redirect;
            }

            // it sets login authenticated to true
            ServletStateManager.INSTANCE.registerLoginAuthenticated();

            // check if database supported to log in
            String unsupportedDatabaseError = getUnsupportedDatabaseError(user);

            // check if login method not supported
            String unsupportedAuthError = getUnsupportedAuthenticationError();
            // Non-administrators are sent to Logout with the first error found, database before
            // authentication. Administrators continue with both errors shown on this page so they
            // can correct the setup. Login has already been registered as authenticated before
            // either check.
            if (!user.isSystemAdministrator()) {
                if (unsupportedDatabaseError != null) {
                    redirect = new Logout();
                    redirect.appendError(unsupportedDatabaseError);
                    // Keeps the user on the Logout controller so it knows who is being logged out.
                    redirect.userCurrent = user;
                    return redirect;
                }

                if (unsupportedAuthError != null) {
                    redirect = new Logout();
                    redirect.appendError(unsupportedAuthError);
                    redirect.userCurrent = user;
                    return redirect;
                }
            } else {
                if (unsupportedDatabaseError != null) {
                    appendError(unsupportedDatabaseError);
                }

                if (unsupportedAuthError != null) {
                    appendError(unsupportedAuthError);
                }
            }

            if (isUserActivityUpdatedOnLoad()) {
                user.updateLastActivity(true, LicenseUtils.getWebUISourceWithAddress(getRequest().getRemoteAddr()));
            }

            // SystemDump and AdminStarter never redirect to AdminStarter, so AdminStarter cannot
            // redirect to itself. This check reads userCurrent, not the user argument.
            if (this instanceof SystemDump || this instanceof AdminStarter)
                return null;

            if (userCurrent != null && AdminStarter.showAdminStarter(userCurrent))
                return new AdminStarter();

            return null;
        } finally {
            timing.stop();
        }
    }

    private static String getUnsupportedDatabaseError(User user) {
        String dbName = DatabaseManager.getDatabaseType().getDbName();
        List<String> supportedDatabaseTokens = Product.getFeatures().getSupportedDatabaseTokens();

        if (!supportedDatabaseTokens.contains(dbName)) {
            StringBuilder unsupportedDatabaseMessage = new StringBuilder();

            // The result is HTML, with each supported database token on its own line.
            // Administrators read "You", others "The administrator".
            unsupportedDatabaseMessage.append(dbName).append(" is not supported by ").append(Product.current.getProductName()).append("<br>\n");

            // The administrator must configure one of the supported databases
            unsupportedDatabaseMessage.append(user.isSystemAdministrator() ? "You" : "The administrator").append(" must ");
            unsupportedDatabaseMessage.append(CommonHtml.getLinkToHelpPage("server-backup", "configure"));
            unsupportedDatabaseMessage.append(" one of the following databases:");

            for (String supportedDbName : supportedDatabaseTokens) {
                unsupportedDatabaseMessage.append("<br>\n").append(supportedDbName);
            }

            return unsupportedDatabaseMessage.toString();
        }

        return null;
    }

    private static String getUnsupportedAuthenticationError() {
        // Returns an error only when the product lacks external authentication and internal
        // authentication is not configured.
        if (!Product.getFeatures().supportsExternalAuthentication()) {
            // No external authentication: must have internal authentication
            if (!serverProperties.isCollaboratorAuthentication()) {
                return "This server only supports internal authentication but is not configured for it. Run the installer again to configure internal authentication.";
            }
        }

        return null;
    }

    /**
     * Check if site settings configured.
     *
     * @return true if site settings configured
     */
    protected boolean areSiteSettingsConfigured() {
        // With internal authentication at least 3 users are needed; otherwise the user count is
        // ignored. The system user's real name needs a space after its first character ("Jo Smith"
        // passes, "Jo" and " Jo" do not). Its email needs an '@' after the first character, its
        // phone at least 6 characters and the company name at least 2. A stored license code is
        // also required.
        boolean enoughUsers = !serverProperties.isCollaboratorAuthentication() || engine.usersNumTotal() >= 3;
        User administrator = engine.userGetSystem();

        return administrator != null
                && administrator.getRealName().indexOf(' ') > 0
                && administrator.getEmail() != null
                && administrator.getEmail().indexOf('@') > 0
                && administrator.getPhone().length() > 5
                && engine.getSystemGlobals().getCompanyName().length() >= 2
                && enoughUsers
                && LicenseManager.getStoredLicenseCode(engine) != null;
    }

    /**
     * Called with a non-null user. The message lists the system user's display name, email and
     * phone. Pending changes are saved before the redirect is returned.
     */
    private Controller getLogoutIfInactive(User user) {
        if (!requiresLogin()) {
            return null;
        }

        if (!user.isActive()) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Inactive account " + user.getLogin() + " attempted access from " + getRequest().getRemoteHost());
            }

            Controller redirect = new Logout();
            StringBuilder message = new StringBuilder(500);
            User sysadmin = user.getEngine().userGetSystem();

            message.append("This account has been disabled.  <br>");
            message.append("To enable your account, please contact your " + Product.current.getProductName() + " administrator: <br>");
            message.append(sysadmin.getDisplayName() + "<br>");
            message.append("<a href=\"mailto:" + sysadmin.getEmail() + "\">" + sysadmin.getEmail() + "</a><br>");
            message.append(sysadmin.getPhone());
            redirect.appendError(message.toString());
            redirect.userCurrent = user;
            user.getEngine().saveAll();
            return redirect;
        }

        return null;
    }

    /**
     * Covers a user whose ticket still authenticates while the stored record says logged out. A
     * warning is shown, not an error.
     */
    private Controller getLogoutPageIfAlreadyLoggedOff(User user) {
        if (!requiresLogin()) {
            return null;
        }

        if (!user.isLoggedIn()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("User " + user.getLogin() + " already logged off and will be required to login again.");
            }

            Controller redirect = new Logout();
            StringBuilder message = new StringBuilder(500);

            message.append("You are logged out of the system, either because you logged out from another browser or because a system administrator logged you out manually.");
            message.append("<br><br>");
            message.append("Click the link below to log back in.");
            redirect.appendWarning(message.toString());
            redirect.userCurrent = user;
            user.getEngine().saveAll();
            return redirect;
        }

        return null;
    }

    //-------------- Private members declarations

    /**
     * The current user of this session.
     */
    protected User userCurrent = null;
    /**
     * This page target url
     */
    private StringBuffer servletBaseUrl = null;
    /**
     * This page context
     */
    private String contextUrl = null;

    /**
     * Returns absolute target for page specified (relative to current URL).
     *
     * @param servletPath - contains '/' on front
     */
    public String getAbsoluteUrl(String servletPath) {
        // Null until setPageContext has run. A leading '/' replaces the whole path of the request
        // URL; a relative path replaces only its last segment.
        if (servletBaseUrl == null) return null;
        return URI.create(servletBaseUrl.toString()).resolve(servletPath).toASCIIString();
    }

    /**
     * Every controller records its simple class name as the "page" page-state entry.
     */
    public Controller() {
        overridePageState("page", getName());
    }

    //-------------- Menu architecture management

    /**
     * Enable or disable page
     *
     * @param enabled true or false
     */
    public void enable(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Determine if page is enabled
     *
     * @return true or false
     */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public boolean isWantLoginRedirect() {
        return isWantLoginRedirect;
    }
}
