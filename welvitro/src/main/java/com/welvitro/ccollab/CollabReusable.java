package com.welvitro.ccollab;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.datamodel.manager.EngineManagerTrivial;
import com.welvitro.ccollab.datamodel.manager.IEngineFactory;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.notification.EmailNotifier;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.text.CompositeTextDecorator;
import com.welvitro.text.HtmlLineDecorator;
import com.welvitro.text.HyperlinkTextDecorator;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * Provides reusable methods for WEB-APP.
 *
 */
public final class CollabReusable
{
	/**
	 * The cached value of external URL, used where the current request might be unavailable.
	 */
	private static String lastUrlBase = null;

	/**
	 * The log for messages
	 */
	private static final Log log = LogFactory.getLog(CollabReusable.class);

	/**
	 * The indicator if all-app services were initialized
	 */
	private static boolean initComplete = false;

	/**
	 * Execute the one-time initialization of all needed services and providers.
	 *
	 * @param request The servlet request.
	 * @return True if the application is initialized and started.
	 */
	public synchronized static boolean init(HttpServletRequest request)
	{
		// A failed start leaves initComplete false, so the next request retries start; the class
		// lock keeps start from running concurrently.
		if (initComplete)
			return true;

		CodeCollaborator.getInstance().start();
		if (! CodeCollaborator.getInstance().isStarted()) {
			return false;
		}
		// The cached base comes from the first request that finds the application started; later
		// requests do not replace it.
		CollabReusable.setLastUrlBase(getExternalUrlFromRequest(request));
		initComplete = true;

		return true;
	}

	/**
	 * @return Context path of the web application, or an empty string if no servlet context is available
	 */
	public static String getContextPath() {
		ServletContext servletContext = CodeCollaborator.getInstance().getServletContext();

		if (servletContext == null) {
			return "";
		} else {
			return servletContext.getContextPath();
		}
	}

	/**
	 * Builds the external URL base from the request.
	 * @param request The servlet request to parse external URL
	 * @return External application base to put into links.
	 */
	public static String getExternalUrlFromRequest(ServletRequest request) {
		StringBuilder result = new StringBuilder(50);
		result.append(request.getScheme()).append("://");
		result.append(request.getServerName()).append(':').append(request.getServerPort()).append(CollabReusable.getContextPath());
		return result.toString();
	}

	/**
	 * Caches the URL base and stores it as the global external URL if none is configured.
	 * @param url The external URL base.
	 */
	private static void setLastUrlBase(String url) {
		// Only called from the synchronized init, so this write holds the same class lock as
		// getUrlBaseFromLast.
		lastUrlBase = url;

		// skip URLs pointing to "localhost".
		if (url != null && url.indexOf("localhost") < 0) {
            // set the value for the default engine
            Engine engine = getEngine(null);
            String urlExternalGlobal = engine.getSystemGlobals().getUrlExternal(false);
            // set it only if neither the engine nor the globals have an external URL
            if (engine.getExternalUrl() == null && StringUtils.isBlank(urlExternalGlobal)) {
                // A URL already configured on the engine or in the globals is never overwritten
                // here.
                engine.getSystemGlobals().setUrlExternal(url);
            }
		}
	}

	/**
	 * The synchronized return access to lastUrlBase value.
	 * @return The external URL or URL Base, cached on the last web application action, if available.
	 */
	private static synchronized String getUrlBaseFromLast() {
		return lastUrlBase;
	}

	/**
	 * The engine manager for WEB-APP.
	 */
	private static final IEngineManager engineManager
	= new EngineManagerTrivial(
			new IEngineFactory() {
				// Each engine gets its own new connection; the database type is detected once, on
				// the first connection, and reused afterwards.
				public Engine createEngine() throws NamingException, SQLException {
					Connection dbConnection = getDatabaseConnection();

                    // Initialize database type, if needed
                    DatabaseManager.DatabaseType currentDbType = DatabaseManager.getDatabaseType();
                    if (currentDbType == null) {
                        String errorMsg = DatabaseManager.initializeDatabaseType(dbConnection);
                        if (errorMsg != null ) {
                            String databaseProductName = DatabaseManager.getDatabaseProductName(dbConnection);
                            log.fatal("Unsupported database type: " + databaseProductName + " " + errorMsg);
                            // Throwing makes acquire fail, so getEngine returns null and records
                            // this exception.
                            throw new SQLException("Unsupported database type: " + databaseProductName); 
                        }
                        else {
                            currentDbType = DatabaseManager.getDatabaseType();
                        }
                    }

					QueryExecutionMonitor monitor = QueryExecutionMonitor.getInstance();
					monitor.start();
					DatabaseEngineImplementation engineImpl = currentDbType.getEngineImpl(dbConnection, monitor);

					String contentCache = SystemGlobals.getContentCache().getPath();
					ILargeObjectStore contentStore = ContentStoreFactory.getInstance().getObjectStore(contentCache);

					return new Engine.Builder( engineImpl,
								contentStore,
								TextLineCounterFactory.getInstance(),
								CodeCollaborator.getInstance().getParseLinesCache())
						.setNotifier(EmailNotifier.getInstance()) // attach the e-mail notifier
						.setDocumentProvider(CodeCollaborator.getInstance().getDocumentProvider())
						.setSpreadsheetProvider(CodeCollaborator.getInstance().getSpreadsheetProvider())
						.getEngine();
				}
			});

	/**
	 * @return The Engine manager for the WEB-APP.
	 */
	static IEngineManager getEngineManager() {
		return engineManager;
	}

	/**
	 * The thread-bound engine singleton.
	 */
	private static final ThreadLocal<Engine> threadLocalEngine = new ThreadLocal<Engine>();

	/**
	 * The thread-bound current user singleton.
	 */
	private static final ThreadLocal<User> threadLocalCurrentUser = new ThreadLocal<User>();

	/**
	 * Retrieve engine instance from engine-manager and keeps it inside the thread-local singleton.
	 * Implementation uses {@link #getEngineManager()}.
	 * To set proper external URL at runtime, pass in the HttpServletRequest object.
	 * @param request The HTTP servlet request or "null" if not accessible;
	 *
	 * @return The existing engine instance, or retrieved and assigned to the thread, or "null" if not accessible
	 */
	public static Engine getEngine(HttpServletRequest request) {
		// One engine per thread: later calls reuse it until closeSession, so only the first call's
		// request can set the engine's external URL.
		Engine engine = threadLocalEngine.get();

		// check empty
		if (engine == null) {
			try {
				engine = getEngineManager().acquire();
			} catch (Exception e) {
				// log differently depending on whether the server has started
				CodeCollaborator codeCollaborator = CodeCollaborator.getInstance();
				if (codeCollaborator.isStarted()) {
					log.error("Could not acquire engine object.", e);
				} else {
					log.error("Could not acquire engine object because the application is not started properly.", e);
				}
				// remember the failure for later diagnostics
				setLastManagerException(e);
				// Failures return null instead of throwing; the cause stays available through
				// getLastManagerException.
				return null;
			}

			// put it into the thread, and set proper behavior.
			threadLocalEngine.set(engine);
			engine.setSaveImmediateMode(true);

			// take externalURL from the request and assign it to the engine
			if (request != null) {
				String contextUrl = CollabReusable.getExternalUrlFromRequest(request);
				if (StringUtils.isNotBlank(contextUrl)) {
					// The request-derived URL applies to this engine only and is cleared in
					// closeSession before the engine goes back to the manager.
					engine.setExternalUrl(contextUrl);
				}
			}
		}
		return engine;
	}

	/**
	 * Loads conventional collab user object from the engine.
	 * @param userId The user ID of the user.
	 * @return The {@link User} object with the same user id as argument, or "null" if not found
	 */
	public static User getEngineUser(Integer userId) {
		return getEngine(null).loadEngineObjectById(User.class, userId);
	}

	/**
	 * Loads conventional collab user object from the engine.
	 * @param userLogin The user login in the system.
	 * @return The {@link User} object with the same login as argument, or "null" if not found
	 */
	public static User getEngineUser(String userLogin) {
		return getEngine(null).userByLogin(userLogin);
	}

	/**
	 * Register the current user once authenticated.
	 * @param user The current user reference.
	 */
	public static void setCurrentUser(User user) {
		threadLocalCurrentUser.set(user);
	}

	/**
	 * Retrieves user object, possibly "null" in case not been authenticated yet.
	 * @return The current user object, registered by {@link #setCurrentUser(User)} method.
	 */
	public static User getCurrentUser() {
		return threadLocalCurrentUser.get();
	}

	/**
	 * Thread-safe access to last exception.
	 * @return The exception object or "null" if not set.
	 */
	public static Exception getLastManagerException() {
		synchronized (exceptionLock) {
			return lastManagerException;
		}
	}

	/**
	 * Set the thread-safe last exception, which can be "null".
	 * @param exception The exception object or "null" if not set.
	 */
	public static void setLastManagerException(Exception exception) {
		synchronized (exceptionLock) {
			lastManagerException = exception;
		}
	}

	/**
	 * A separate lock, so recording a failure never waits on the class lock held during init.
	 */
	private static Object exceptionLock = new Object();

	/**
	 * The last exception raised while acquiring an engine.
	 */
	private static Exception lastManagerException = null;

	/**
	 * Must run at the end of every request thread, or a pooled thread keeps the engine and user
	 * bound for the next request. Errors are logged, not thrown, so the caller's own cleanup still
	 * runs.
	 */
	public static void closeSession(boolean successful) {
		try {
			User currentUser = threadLocalCurrentUser.get();
			if (currentUser != null) {
				threadLocalCurrentUser.remove();
			}

			Engine engine = threadLocalEngine.get();
			if (engine != null) {
				threadLocalEngine.remove();

				// reset the request-specific URL before returning the engine to the pool.
				engine.setExternalUrl(null);

				engineManager.putBack(engine, successful);
			}
		} catch (Throwable t) {
			log.error("closeSession()", t);
		}
	}

	/**
	 * Combines external URL from preferences, or uses base URL provided by application container,
	 * together with the provided argument.
	 * @param relative The relative URI.
	 * @return The URL "base" with the relative argument part appended to it.
	 */
	public static String getUrl(String relative) {
		String url = getEngine(null).getSystemGlobals().getUrlExternal(false);
		if (url == null || url.length() == 0) {
			url = getUrlBaseFromLast();
		}

		if (relative != null && relative.length() > 0) {
			if (relative.charAt(0) != '/') {
				url += '/';
			}
			url += relative;
		}

		return url;
    }

	public static String getUrlToControllerRelative(String controller) {
		return getUrlToControllerRelative(controller, Collections.<String, String> emptyMap());
	}

	public static String getUrlToControllerRelative(String controller, Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Keys and values are URL-encoded; parameter order follows the map's iteration order.
		sb.append("go?page=").append(Strings.urlEncode(controller));
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append("&").append(Strings.urlEncode(entry.getKey())).append("=").append(Strings.urlEncode(entry.getValue()));
		}

		return sb.toString();
	}

	public static String getUrlToControllerRelative(Class<? extends Controller> clazz) {
		return getUrlToControllerRelative(getControllerName(clazz));
	}

	public static String getUrlToControllerRelative(Class<? extends Controller> clazz, Map<String, String> params) {
		return getUrlToControllerRelative(getControllerName(clazz), params);
	}

	private static String getControllerName(Class<? extends Controller> clazz) {
		String className = clazz.getName();
		// Simple class name, e.g. "a.b.HomeController" gives "HomeController"; a nested class
		// keeps its "Outer$Inner" form.
		return className.substring(className.lastIndexOf('.') + 1);
	}

    /**
	 * Retrieves path to be used to access files on disk by a servlet context.
	 * @param relativePath The path, relative to the applications context.
	 * @return The full path on the current server, or "null" in fault.
	 */
	public static String getPathOnDisk(String relativePath) {
		return CodeCollaborator.getInstance().getServletContext().getRealPath(relativePath);
	}

	/**
	 * Hyperlinks are decorated before line formatting.
	 */
	private static final AbstractTextDecorator DEFAULT_DECORATOR =
		new CompositeTextDecorator(new AbstractTextDecorator[] {
				HyperlinkTextDecorator.INSTANCE,
				HtmlLineDecorator.INSTANCE
		});

	public static AbstractTextDecorator getDefaultTextDecorator() {
		return DEFAULT_DECORATOR;
	}

	public static String getFormattedHtml(String text) {
		return DEFAULT_DECORATOR.decorate(text, HtmlContentEncoder.INSTANCE);
	}

	/**
	 * Create legal XML tag from arbitrary string.
	 * @param text The text argument.
	 * @return The XML name token.
	 */
	public static String makeXmlTag(String text) {
		// Example: "  Code Review!" becomes "-code-review-", then "code-review-"; only one leading
		// dash is removed and a trailing dash is kept.
		String result = text.toLowerCase().replaceAll("[^a-zA-Z0-9]+", "-");
		if (result.startsWith("-")) {
			result = result.substring(1);
		}

		return result;
	}

	/**
	 * Encodes the path HTML to be nicely wrapped.
	 *
	 * @param path The full path.
	 * @param browser The Browser object representing the HTTP request.
	 * @return Encoded path.
	 */
	public static String getWrappablePathHtml(String path, Browser browser) {
		return getWrappablePathHtml(path, browser.getZeroWidthSpace());
	}

	static String getWrappablePathHtml(String path, String htmlLineBreak) {
		StringBuilder result = new StringBuilder(path.length() + 10);
		int nextPathSep;
		// The search starts at start+1, so a leading separator stays with the first segment; a
		// trailing separator gets no break after it. Example: "/a/b/c" with break "|" gives
		// "/a/|b/|c"; an empty path gives "".
		for (int start = 0; start < path.length(); start = nextPathSep + 1) {
			nextPathSep = PathUtils.indexOfPathSeparator(path, start + 1);
			if ((nextPathSep < 0) || (nextPathSep == path.length() - 1)) {
				result.append(htmlEncodePathSegment(path.substring(start)));
				break;
			}

			result.append(htmlEncodePathSegment(path.substring(start, nextPathSep + 1)));
			result.append(htmlLineBreak);
		}
		return result.toString();
	}

	private static String htmlEncodePathSegment(String segment) {
		// Encoding comes first so the inserted "&nbsp;" is not escaped; non-breaking spaces keep
		// wrapping to the inserted breaks only.
		return StringUtils.replace(ESAPI.encoder().encodeForHTML(segment), " ", "&nbsp;");
	}

	/**
	 * @return The new SQL connection, associated with engine WEB-APP objects.
	 */
	public static Connection getDatabaseConnection() throws NamingException, SQLException {
		// Does a JNDI lookup and opens a new connection on every call; the caller owns closing it.
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:/comp/env");

		DataSource ds = (DataSource) envCtx.lookup( "jdbc/collabserver" );
		Connection dbConnection = ds.getConnection();

		// wrap connection object with our additional wrappers
		dbConnection = new CloseOnceConnection(dbConnection);

		// wrap connection with the database timer
		dbConnection = DatabaseTimer.wrap(dbConnection);

		// Override database catalog for separate configuration
		String catalog = CollabConfig.instance.getDatabaseCatalogName();
		if (StringUtils.isNotBlank(catalog)) {
			// The catalog is only switched when one is configured and not blank.
			dbConnection.setCatalog(catalog);
		}

		return dbConnection;
	}

	/**
	 * @param href
	 * @param htmlDisplay
	 * @param icon
	 * @return The HTML-wrapped element for the <code>a</code> tag
	 */
	public static String getIconedLink(String href, String htmlDisplay, Icon icon) {
		// href and htmlDisplay are inserted verbatim, so callers must pass values already encoded
		// for HTML.
		return "<a href=\"" + href + "\" class=\"Image\">"
		+ icon.getHtml()
		+ "<span>" + htmlDisplay + "</span></a>";
	}

	public static Charset getCharset( final String charsetName ) {
		Charset result = null;
		// "auto", an illegal name and an unsupported name all return null.
		if (! "auto".equals(charsetName)) {
			try {
				result = Charset.forName(charsetName);
			} catch (IllegalCharsetNameException icne) {
				result = null;    //FIXME: log error here
			} catch (UnsupportedCharsetException uce) {
				result = null;    //FIXME: log error here
			}
		}
		return result;
	}

}
