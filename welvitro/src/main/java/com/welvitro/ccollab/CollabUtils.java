package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubPollingService;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.scm.ServerScmRegistry;
import com.welvitro.ccollab.scm.ServerSideScmImplementation;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.text.HtmlLineDecorator;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * Collection of methods useful in various places within the <u>Collaborator</u> application, but not related enough to
 * anything else to go anywhere in particular.
 */
public final class CollabUtils {

    private static final Log LOG = LogFactory.getLog(CollabUtils.class);

    private static String errorMessage = null;
    private static String errorHeading = null;


    /**
     * The display text encoded for HTML; with htmlize, its line breaks become br elements.
     */
    public static String reviewGetHtml(Review review, boolean htmlize) {
        return htmlize ? HtmlLineDecorator.INSTANCE.decorate(review.getDisplayText(false), HtmlContentEncoder.INSTANCE)
                : ESAPI.encoder().encodeForHTML(review.getDisplayText(false));
    }

    public static String reviewGetUrl(Review review) {
        return reviewGetUrl(review.getId());
    }

    
    /**
     * Returns the review summary link made absolute by CollabReusable.getUrl.
     */
    public static String reviewGetUrl(Integer id) {
        return CollabReusable.getUrl(WebUi.getReviewSummaryLink(id).toString());
    }
    
    
    /**
     * The link text goes through reviewGetHtml, so it is HTML-encoded. The href is used as
     * reviewGetUrl returns it.
     */
    public static String reviewGetLinkedHtml(Review review, boolean htmlize) {
        return "<a href=\"" + reviewGetUrl(review) + "\">" + reviewGetHtml(review, htmlize) + "</a>";
    }


    /**
     * A comment with no version ID, or a version ID of 0, is not tied to a file version. It links
     * to the review summary instead of a file view. A null comment throws
     * IllegalArgumentException.
     */
    public static URI getCommentURI(Comment c) {
        if (c == null) {
            throw new IllegalArgumentException("Comment must not be null.");
        }

        Integer versionId = c.getVersionId();

        final URI uri;
        if ((versionId == null) || versionId == 0) {
            uri = WebUi.getReviewSummaryLink(c.getReviewId());
        } else {
            uri = WebUi.getReviewFile(c.getReviewId(), versionId, c.getLocator(), true);
        }
        return uri;
    }

    /**
     * Returns an URL to the Defect using its {@code DefectURI}.
     * @param d the Defect for which the URL is to be obtained
     * @return the URI of the Defect
     */
    public static URI getDefectURI(Defect d) {
        // Same rule as getCommentURI: a null or 0 version ID links to the review summary, and any
        // other value links to that file version at the defect's locator.
        if (d == null) {
            throw new IllegalArgumentException("Defect must not be null.");
        }

        Integer versionId = d.getVersionId();

        final URI uri;
        if ((versionId == null) || versionId == 0) {
            uri = WebUi.getReviewSummaryLink(d.getReviewId());
        } else {
            uri = WebUi.getReviewFile(d.getReviewId(), versionId, d.getLocator(), true);
        }
        return uri;
    }

    /**
     * Longest checklist name or description shown before Strings.getLimitedLengthString cuts it.
     */
    private static int CHECKLIST_NAME_DESCRIPTION_MAX_LENGTH = 60;

    public static String getTruncatedChecklistNameOrDescription(String s) {
        return Strings.getLimitedLengthString(s, CHECKLIST_NAME_DESCRIPTION_MAX_LENGTH);
    }


    /**
     * A null engine counts as invalid. Otherwise the result follows only
     * DatabaseCondition.isDataModelCompatible.
     */
    public static boolean isDatabaseValid(Engine engine) {
        if (engine == null) {
            return false;
        }

        final DatabaseCondition databaseCondition = engine.getDatabaseCondition();

        if (databaseCondition.isDataModelCompatible()) {
            return true;
        }

        return false;
    }

    /**
     * The DatabaseCondition header, named by the class name, is set before the compatibility
     * check, so it is sent even when no page body is written. Any Throwable here, including the
     * IllegalStateException from printUpgradeMessage, goes to System.err and is never rethrown.
     */
    public static void printDatabaseInvalidErrorMessage(Engine engine,
                                                        HttpServletRequest request,
                                                        HttpServletResponse response)
            throws IOException {
        final HtmlWriter out;
        out = new HtmlWriter(response.getWriter(), Browser.fromRequest(request));
        try {
            final DatabaseCondition databaseCondition = engine.getDatabaseCondition();

            response.setHeader(DatabaseCondition.class.getName(), databaseCondition.name());

            if (databaseCondition.isDataModelCompatible()) {
                return;
            }
            printUpgradeMessage(out, engine, databaseCondition);
        } catch (Throwable e) {
            // The caller won't know this happened, so we need to emit a critical error
            // to make sure administrators see something went wrong.
            System.err.println("critical error: unable to validate or update the database; see stack trace below.");
            e.printStackTrace(System.err);
        }
    }

    /** Print an HTML page that informs the user the data model doesn't match, and provides means to fix it. */
    private static void printUpgradeMessage(HtmlWriter out,
                                            Engine engine,
                                            DatabaseCondition databaseCondition)
            throws IOException {
        final String htmlTitle;
        final String htmlInYellowNote;

        // Only these three conditions get a page. Any other condition reaches the default branch
        // and throws.
        switch (databaseCondition) {
            case NOT_INITIALIZED:
                htmlTitle = "Database Initialization Required";
                htmlInYellowNote = "<b>" + Product.current.getProductName()
                        + "</b> found the database server but the tables aren't set up yet.  Let's do that now.";
                break;

            case NEEDS_UPGRADE_BUT_NOT_LICENSED:
                final String licenseProblem = LicenseManager.getStoredLicenseCodeBootstrapped(engine).checkIllegalUpgrade();
                htmlTitle = "Your license doesn't work with this version of " + Product.current.getProductName();
                // The license problem text is HTML-encoded because it goes into the note as
                // markup.
                htmlInYellowNote = "<b>Licensing Error:</b> " + ESAPI.encoder().encodeForHTML(licenseProblem);
                break;

            case NEEDS_UPGRADE: {
                final String htmlBackUp =
                        CommonHtml.getLinkToHelpPage("server-backup", "back up");

                htmlTitle = "Database Upgrade Required";
                htmlInYellowNote = "<b>" + Product.current.getProductName()
                        + "</b> requires a database upgrade to continue.  <b>Before proceeding you should "
                        + htmlBackUp + " your current database.</b>";
                break;
            }

            default:
                throw new IllegalStateException("Database initialize/upgrade not required; state is: "
                        + databaseCondition);
        }

        /////////////////////////////////////////////////////
        // output HTML
        /////////////////////////////////////////////////////

        out.println("<html><head>");
        final String faviconPath = Product.getFeatures().getFavoritesIconPath();
        out.println("<link href='" + faviconPath + "' type='image/x-icon' rel='SHORTCUT ICON'>");
        out.println("<title>" + htmlTitle + "</title>");
        out.println("<style type=\"text/css\">");
        out.println("@import url(css/styles.css);");
        out.println("</style>");
        out.println("</head><body><div class=\"PageTitle\">");

        out.println("<h1>" + htmlTitle + "</h1>");

        out.println("</div>");
        out.println("<div class=\"PageContent\">");
        CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
        out.println("<p class=\"Prose\">");
        out.println(htmlInYellowNote);
        out.println("</p>");

        CommonHtml.printNoteBarEnd(out);

        // print details or button only if the upgrade is allowed.  otherwise we'd print a "are you sure"
        // prompt and then immediately display an error.
        if (databaseCondition.isUpgradeAllowed()) {
            out.println(
                    "<p class=\"Prose\">If you are an administrator and are ready to proceed, click this button to set up the database.  <br><br>"
                            + "This process can take many minutes to complete; <b>please be patient</b>.</p>");
            // Initialization and upgrade both post updatecmd=initdb. Only the button label
            // differs.
            printFixButton(out, (databaseCondition == DatabaseCondition.NOT_INITIALIZED ? "Initialize Database" : "Upgrade Database"), "initdb");
        }

        out.println("</body></html>");
    }

    /**
     * Posts to the "go" action. Both values are quote-encoded because they sit inside attribute
     * values.
     */
    private static void printFixButton(HtmlWriter out, String title, String updatecmd) throws IOException {
        out.println("<form method=\"POST\" action=\"go\">");
        out.println("<input type=hidden name=updatecmd value=\"" + HtmlWriter.quotedEncode(updatecmd) + "\">");
        out.println("<input class=\"Button\" type=submit value=\"" + HtmlWriter.quotedEncode(title) + "\">");
        out.println("</form>");
    }

    /**
     * Sets the startup error message.  If this is called, {@link #isApplicationInitialized()} will return
     * <code>false</code>, and the web UI must incorporate such checks.  Of course, you can't *present*
     * the startup error until you've provided a way to do so!  Use {@link #printApplicationErrorPage}
     * within your servlet request handler to do this.
     *
     * @param heading the heading to show (pass e.g. "Upgrade Required").
     * @param message an error message explaining the error.
     */
    public static void setErrorMessage(String heading, String message) {
        // These are static, so one call affects every request in the application. Only a non-null
        // message marks the application as not initialized; a heading alone does not. Passing a
        // null message clears the condition.
        errorHeading = heading;
        errorMessage = message;
    }

    /**
     * Returns <code>true</code> if there's no application-wide error condition that prevents general use of the
     * app, and the web app will be able to serve pages just fine.
     */
    public static boolean isApplicationInitialized() {
        // The heading plays no part in this check.
        return errorMessage == null;
    }

    /**
     * Prints an error page indicating why the server isn't properly initialized.
     * Be sure to call {@link #setErrorMessage} first, before calling this method.
     *
     * @param request  a request object
     * @param response a response object
     * @throws javax.servlet.ServletException if forwarding to the error page fails.
     * @throws java.io.IOException            if there's an I/O problem.
     * @see #setErrorMessage(String,String)
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void printApplicationErrorPage(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Passes the static heading and message as they stand; both are null if setErrorMessage
        // was never called.
        printErrorPage(request, response, errorHeading, errorMessage);
    }

    /**
     * The status is set before forwarding, so the JSP renders with 500. The JSP reads the
     * "heading" and "message" request attributes.
     */
    public static void printErrorPage(HttpServletRequest request, HttpServletResponse response, String heading, String message)
            throws ServletException, IOException {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        request.setAttribute("heading", heading);
        request.setAttribute("message", message);
        request.getRequestDispatcher("/jsp/errors/GenericErrorPage.jsp").forward(request, response);
    }

    /**
     * Gets the reason why the current user shouldn't be allowed to access a version of this file.
     *
     * @param version the version for which to check.
     * @param request the request whose remote address is checked.
     * @return an error message, or <code>null</code> if access is allowed.
     */
    public static String getWhyNotAllowedToAccessVersionContent(Version version, HttpServletRequest request) {

        // Checks run in a fixed order: no user is denied, administrators are always allowed, and
        // only then do the SCM settings matter.
        User user = CollabReusable.getCurrentUser();

        LOG.debug("User: " + user);
        if (user == null) {
            final String reason = "Error checking access permission: no user logged in";
            LOG.error(reason);
            return reason;
        }

        if (user.isAdministrator()) {
            LOG.debug("User '" + user.getLogin() + "' is an Administrator and can see all files");
            return null;
        }

        // With no SCM config, or with enforcement turned off, access is allowed without asking the
        // SCM.
        ScmConfig scmConfig = version.getChangelist().getScm().getScmConfig();
        if (scmConfig == null) {
            return null;
        }

        if (!scmConfig.isEnforceAccessPermission()) {
            return null;
        }

        String depotPath = version.getFilePath();
        InetAddress address;
        try {
            // The SCM check is given the caller's remote address, so an unresolvable address
            // denies access instead of skipping the check.
            address = InetAddress.getByName(request.getRemoteAddr());
        } catch (UnknownHostException e) {
            LOG.error("Could not get host from servlet request: " + request, e);
            return "Error checking access permission - Could not get host from servlet request";
        }

        ServerSideScmImplementation provider = ServerScmRegistry.getServerScmImplementation(scmConfig.getScmSystem());
        try {
            provider.checkAccessPermission(scmConfig, depotPath, user, address);
            return null;
        } catch (ScmConfigurationException e) {
            String reason = "Error checking access permission: " + e.getMessage();
            LOG.error(reason, e);
            return reason;
        } catch (ScmCommunicationException e) {
            String reason = "Error checking access permission: " + e.getMessage();
            LOG.error(reason, e);
            return reason;
        } catch (ScmAccessControlException e) {
            LOG.warn("User '" + user.getLogin() + "' not allowed to access '" + depotPath +
                    "' from host '" + address.getHostAddress() + "': " + e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Gets the reason why the current user shouldn't be allowed to access a changelist's content.
     * Checks each version in the given changelist.
     *
     * @param changelist the changelist for which to check.
     * @param request the request whose remote address is checked.
     * @return an error message, or <code>null</code> if access is allowed.
     */
    public static String getWhyNotAllowedToAccessChangelistContent(Changelist changelist, HttpServletRequest request) {

        // Named null so the return below reads as a grant. An empty changelist reaches it directly
        // and is allowed.
        final String ALLOWED_ACCESS = null;

        // iterate through versions to check access permission
        for (Version version : changelist.getVersions()) {
            // Stops at the first denied version and returns its reason. Later versions are not
            // checked.
            String reason = getWhyNotAllowedToAccessVersionContent(version, request);
            if (reason != null) {
                return reason;
            }
        }

        return ALLOWED_ACCESS;  // the user has access to all of the versions in this changelist
    }

    /**
     * Indicates whether the server is one of the known internal servers and, if a user name is given,
     * whether it is the login of the current user.
     */
    public static boolean isSmartBear(Controller controller, String userName) {
        // The server GUID must match first. A null userName then accepts any caller. Otherwise it
        // must equal the current user's login, and with no current user it returns false.
        String uid = controller.getEngine().getSystemGlobals().getServerGuid();
        if (CollabUtils.smartBearGuids.contains(uid)) {
            if ((userName == null) || ((controller.getCurrentUser() != null) && userName.equals(controller.getCurrentUser().getLogin()))) {
                return true;
            }
        }
        return false;
    }


    /** Server GUIDs of the known internal servers. */
    private static final HashSet<String> smartBearGuids = getSmartBearGuids();

    /** Builds the set of server GUIDs of the known internal servers. */
    private static final HashSet<String> getSmartBearGuids() {
        final HashSet<String> set = new HashSet<String>();
        set.add("05fe59d1cf951ef20a54bd8fdf5758d5");
        set.add("727b231796985b62a6d71d40abbd247f");
        return set;
    }

    /** Prints an error message if there's some problem that prevents the application from initializing. */
    public static void printInitializationErrorMessage(HttpServletRequest request,
                                                       HttpServletResponse response)
            throws IOException {
        final HtmlWriter out;
        out = new HtmlWriter(response.getWriter(), Browser.fromRequest(request));
        try {
            // Stays empty when there is no recorded manager exception. It becomes null only if the
            // chosen exception has no message.
            String cause = "";
            String heading = "Initialization Error";
            final Exception managerException = CollabReusable.getLastManagerException();
            if (managerException != null) {
                // Prefers the root cause so the page shows the underlying error and not a wrapper.
                // It falls back to the exception itself when there is no nested cause.
                Throwable e = ExceptionUtils.getRootCause(managerException);
                if (e == null) {
                    e = managerException;
                }
                // Only the heading changes for database errors. The body text is the same.
                if (e instanceof SQLException) {
                    heading = "Database Error";
                }
                cause = e.getMessage();

                LOG.error("User shown initialization error page, reason: " + cause, e);

            } else {
                LOG.error("User shown initialization error page, unknown reason");
            }
            out.println("<html><head><title>" + heading + "</title></head><body>");
            out.println("<h1>" + heading + "</h1>");
            out.println("<p>An error prevented " + Product.current.getProductName() + " from initializing successfully.</p>");
            out.println("<p>Please ask your system administrator to check the server log for details.</p>");
            if (cause != null) {
                out.println("<h4 style=\"color: #900;\">Error: ");
                AbstractTextDecorator decorator = HtmlLineDecorator.INSTANCE;
                // The decorator and content encoder turn the raw exception text into HTML before
                // output.
                out.println(decorator.decorate(cause, HtmlContentEncoder.INSTANCE));
                out.println("</h4>");
            }
            out.println("</body></html>");
        } catch (Throwable e) {
            // The caller won't know this happened, so we need to emit a critical error
            // to make sure administrators see something went wrong.
            System.err.println("critical error while trying to present an error page; see stack trace below.");
            e.printStackTrace(System.err);
        }
    }

    /**
     * Upgrades the database if it's initialized and upgrade is allowed.
     */
    public static void initDatabase(Engine engine) throws ServiceException {
        try {
            // Periodic tasks must stop before the upgrade so nothing else touches the database
            // while it runs.
            PeriodicTasks.stopPeriodicTasks(); // Stop everything running on the database first, so we can work exclusively
            engine.upgradeDataStore(false);
            LOG.info("Starting single instance check with newly created or upgraded database");
            // A single-server check failure is only logged and does not fail the upgrade.
            String error = SingleServerCheck.check(engine);
            if (Strings.containsData(error)) {
                LOG.error(error);
            }
        } catch (Throwable t) {
            // Present a flaming alert in the log, ...
            LOG.error("Critical error upgrading database.", t);
            // ... including a human-friendly exception for the client.
            throw new ServiceException("A critical error occurred while upgrading the database: "
                    + t.getMessage() + "  Please contact customer support.");
        } finally {
            // Runs on success and failure alike, so periodic tasks and GitHub polling always
            // resume after an attempt.
            PeriodicTasks.startPeriodicTasks();
            GitHubPollingService.startAfterInit();
        }
    }
     
}
