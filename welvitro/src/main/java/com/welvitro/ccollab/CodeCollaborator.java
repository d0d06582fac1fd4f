/*
 * Singleton that runs the server's startup and shutdown and holds the caches and document
 * converters that other code fetches from it. start() does nothing if the server is already
 * running or an attempt ran less than 30 seconds ago. It then copies servlet init parameters into
 * the shared config, checks the database type, builds the converters, may import a migration file,
 * prepares the data model and checks its schema, and starts background services and the
 * remote-system pool. setServletContext must come before start, or start throws
 * IllegalStateException. A StartupException leaves started false, so a later start may retry;
 * stop() shuts the services down.
 */
package com.welvitro.ccollab;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvitro.ccollab.binary.AsposePowerPointPdfConverterFactory;
import com.welvitro.ccollab.binary.AsposeSpreadsheetProvider;
import com.welvitro.ccollab.binary.AsposeViaPdfboxDocxConverterFactory;
import com.welvitro.ccollab.binary.AsposeVisioPdfConverterFactory;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.IBinaryFileConverterFactory;
import com.welvitro.ccollab.binary.PDFBinaryFileConverterFactory;
import com.welvitro.ccollab.binary.PrintDriverBinaryFileConverterFactory;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.datamodel.diff.VersionDiffCache;
import com.welvitro.ccollab.datamodel.manager.DataPackageUtils;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubPollingService;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemesManager;
import com.welvitro.ccollab.diagnostics.CountingDiagnostic;
import com.welvitro.ccollab.diagnostics.DatabaseSchemaDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.ccollab.diagnostics.LoggingDiagnostic;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.database.dataimport.IDataImportHelper;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.coloring.SyntaxColoringHtmlCache;
import com.welvitro.notification.EmailNotifier;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.mail.MessagingException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Core functionality of Code Collaborator is managed here. Handles server
 * startup and shutdown
 */
public class CodeCollaborator {
	public static final String PROPERTY_SMARTBEAR_SKIP_FIRST_RUN_INIT = "smartbear.skip.first.run.init";
	private static final Log LOG = LogFactory.getLog(CodeCollaborator.class);
	final static Log licenseLog = LogFactory.getLog("com.welvitro.ccollab.license");

	/**
	 * Read in initializeDataModel: when the value is true, an incompatible data model is upgraded
	 * automatically instead of leaving the server uninstalled.
	 */
	private static final String PROPERTY_SMARTBEAR_DATABASE_AUTOINITIALIZE = "smartbear.database.autoinitialize";
	/**
	 * System property that, when true, destroys the data model during an
	 * automatic database initialization.
	 */
	private static final String PROPERTY_SMARTBEAR_DESTROY_DATABASE = "smartbear.database.destroy.5a0cfd7e7c4979395a3353c4de738bcc";

	/**
	 * Created eagerly when the class loads, so the field initializers below run then, and the
	 * syntax cache size property is read at that moment.
	 */
	private static final CodeCollaborator INSTANCE = new CodeCollaborator();	// singleton instance

	/** 50MB cache */
	private static final int DEFAULT_SYNTAX_HIGHLIGHT_CACHE_SIZE = 50 * 1024 * 1024;
	/**
	 * Minimum gap between start attempts; start multiplies it by 1000, so 30 becomes 30,000 ms.
	 */
	private static final int SECONDS_BETWEEN_RETRIES = 30;
	/**
	 * Static, so the logout-after-restart pass runs at most once per class load, even across
	 * stop/start cycles.
	 */
	private static boolean checkLoggedInUsersAfterRestart = false;

	private ServletContext context;
	private boolean started = false;
	/**
	 * Epoch milliseconds before which start attempts return silently; the initial 0 lets the first
	 * attempt through at once.
	 */
	private AtomicLong nextAllowedStartAttemptTime = new AtomicLong(0);
	private DocumentProvider documentProvider;
	private AsposeSpreadsheetProvider spreadsheetProvider;

	/** this cache provides the capability to cache various lines of text within a file */
	private ParseLinesCache parseLinesCache = initializeParseLinesCache();

	/** this cache provides the capability to cache syntax highlighted code */
	private SyntaxColoringHtmlCache syntaxHighlightCache = initializeSyntaxCache();

	/** The diff cache stores a map of the differences between two file versions */
	private VersionDiffCache versionDiffCache = initializeVersionDiffCache();

	/** The ExecutorService for remote system jobs */
	private static ExecutorService remoteSystemExecutor;

	private CodeCollaborator() {
	}

	public static CodeCollaborator getInstance() {
		return INSTANCE;
	}

	/**
	 * The 50MB default is passed as the fallback when the property is not given. The long result
	 * is clamped because the cache takes an int: a property of 3,000,000,000 becomes
	 * 2,147,483,647.
	 */
	private static SyntaxColoringHtmlCache initializeSyntaxCache() {
		String cacheSizeString = System.getProperty("com.welvitro.syntax.cache.size");
		long cacheSize = NumberUtils.parseLongSpecial(cacheSizeString, DEFAULT_SYNTAX_HIGHLIGHT_CACHE_SIZE);
		if (cacheSize > Integer.MAX_VALUE) {
			cacheSize = Integer.MAX_VALUE;
		}

		return new SyntaxColoringHtmlCache((int) cacheSize);
	}

	/**
	 * Uses the process-wide diff cache instance rather than creating one per object.
	 */
	private static VersionDiffCache initializeVersionDiffCache() {
		return VersionDiffCache.getInstance();
	}

	public synchronized ServletContext getServletContext() {
		return context;
	}

	/**
	 * Synchronized on the same monitor as start, so a context set here is visible to the next
	 * start call.
	 */
	public synchronized void setServletContext(ServletContext context) {
		this.context = context;
	}

	/**
	 * Start the application.
	 */
	public synchronized void start() {
		start(false);
	}

	/**
	 * All of start runs under this object's monitor. Each step that fails throws StartupException,
	 * which skips every later step, so the order here is also the order of preconditions.
	 */
	public synchronized void start(boolean verboseLogging) {
		// if we're already up and running, don't bother trying to initialize
		// again
		if (started) {
			return;
		}

		long nextTryTime = nextAllowedStartAttemptTime.get();

		// This server is trying to restart too quickly.  Don't try it quite yet.
		if (System.currentTimeMillis() < nextTryTime) {
			return;
		}

		// The server has not started, and it has been past its allowed waiting time for attempting to start
		// up again.  Update the post-start time plus the waiting interval, and try starting up again.
		// A compareAndSet is used to avoid the condition where the server tries to start more than it should
		// because nextTryTime has been updated mid other server's start() attempt
		long newNextTryTime = System.currentTimeMillis() + (SECONDS_BETWEEN_RETRIES * 1000);
		if (!nextAllowedStartAttemptTime.compareAndSet(nextTryTime, newNextTryTime)) {
			return;
		}

		// Clears any error message left by an earlier failed attempt; the StartupException handler
		// sets a new one if this attempt fails.
		CollabUtils.setErrorMessage(null, null);

		// This check comes after the retry window is claimed, so a missing context also blocks
		// further attempts for 30 seconds.
		if (context == null) {
			throw new IllegalStateException("Application context not available.");
		}

		boolean isDatabaseExists = false;
		// These two steps only copy init parameters and create a directory, and they run outside
		// the try, so their exceptions are neither wrapped nor shown as an initialization error.
		initializeContentCache();
		initializeWebserver();

		// The engine is fetched outside the try so the finally block can use it; a null engine
		// becomes a StartupException inside the try.
		Engine engine = CollabReusable.getEngine(null);
		try {
			if (engine == null) {
				throw new StartupException("Not able to create engine object.");
			}

			try {
				initializeCollaboratorProperties();
			} catch (Exception e) {
				throw new StartupException("Error starting up.", e);
			}

			if (!initializeDatabaseType(verboseLogging)) {
				throw new StartupException(Product.current.getProductName() + " failed to initialize the database type; the database may not be available");
			}

			if (!initializeDocumentConversion()) {
				throw new StartupException("initializeDocumentConversion() did not successfully complete.");
			}

			if (!initializeSpreadsheetConversion()) {
				throw new StartupException("initializeSpreadsheetConversion() did not successfully complete.");
			}

			// The import runs only when a migration path is configured, the file is readable and
			// the database has no tables; startup continues whether or not it succeeds.
			doDatabaseImport(engine);

			// False means no usable data model, for example an incompatible one that was not
			// auto-upgraded. Startup still continues so the user can be prompted to install, and
			// the schema check runs only on an existing model.
			isDatabaseExists = initializeDataModel(engine);
			if (!isDatabaseExists) {
				LOG.info("initializeDataModel() did not successfully complete.  Will prompt user to install.");
			} else {
				checkDatabaseSchema(engine);
			}
			// These services start whether or not a data model exists.
			PeriodicTasks.startPeriodicTasks();
			BatchTasks.initialize();
			EmailNotifier.getInstance().start();
			GitHubPollingService.initialize(CollabReusable.getEngineManager());
			if (isDatabaseExists) {
				// an existing data model is ready now; a new one starts polling once it is initialised
				GitHubPollingService.startAfterInit();
			}

			RemoteSystemCache.createInstance(engine);
			// The executor is created only here, so getRemoteSystemExecutor returns null until a
			// start gets this far.
			initRemoteSystemExecutor();

			// Set last, so an exception at any earlier step leaves it false and a later call can
			// retry once the window has passed.
			started = true;

		} catch (StartupException e) {
			// Custom, verbose handling of our StartupExceptions
			Throwable cause = e.getCause();
			// The cause may be null when the exception was built with a message only; the message
			// is recorded as the user-facing initialization error.
			String message = e.getMessage();
			LOG.error(message, cause);
			CollabUtils.setErrorMessage("Initialization Error", message);
		} catch (Throwable t) {
			LOG.error("Unhandled Error during initialization", t);
			// Anything other than StartupException is logged and rethrown: checked exceptions are
			// wrapped in RuntimeException, and unchecked ones and Errors pass through. The finally
			// block still runs first.
			Throwables.propagate(t);
		} finally {
			// isDatabaseExists stays false if an exception came before initializeDataModel
			// returned, so the logout pass and single-server check run only when a data model was
			// found.
			if (isDatabaseExists) {
				CodeCollaborator.getInstance();
				logoutUsersAfterRestart(engine);
				LOG.info("Starting single instance check with existing database");
				// A non-empty result is only logged; it does not stop the server from being marked
				// started.
				String checkError = SingleServerCheck.check(engine);
				if (Strings.containsData(checkError)) {
					LOG.error(checkError);
				}
			}
			if (started) {
				LOG.info(Product.current.getProductName() + " is fully initialized.");
			} else {
				LOG.info(Product.current.getProductName() + " could not fully initialize.");
			}
			CollabReusable.closeSession(true);
		}
	}

	/**
	 * Fixed pool of 10 threads named remote-system-0, remote-system-1 and so on. The queue is
	 * unbounded, so an eleventh concurrent job waits instead of being rejected. Core threads time
	 * out, so idle threads end after one minute. Each start that gets this far replaces the static
	 * field.
	 */
	private void initRemoteSystemExecutor() {

		ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
			.setNameFormat("remote-system-%d")
			.build();

		remoteSystemExecutor = new ThreadPoolExecutor(10, 10,
			1L, TimeUnit.MINUTES,
			new LinkedBlockingQueue<Runnable>(),
			namedThreadFactory
		);
		((ThreadPoolExecutor) remoteSystemExecutor).allowCoreThreadTimeOut(true);
	}


	public static ExecutorService getRemoteSystemExecutor() {
		return remoteSystemExecutor;
	}

	/**
	 * Chains the schema diagnostic inside a logging diagnostic inside a counting one, so each
	 * result is logged and tallied. Any failure halts startup through StartupException, warnings
	 * are only logged, and the theme integrity check runs after the schema passes.
	 */
	private void checkDatabaseSchema(Engine engine) throws StartupException {
		IDiagnostic diag = new DatabaseSchemaDiagnostic();
		diag = new LoggingDiagnostic(diag);
		CountingDiagnostic counter = new CountingDiagnostic(diag);
		counter.run(engine);
		int numFailures = counter.getCount(IDiagnosticRunner.Result.FAILURE);
		int numWarnings = counter.getCount(IDiagnosticRunner.Result.WARNING);
		if (numFailures > 0) {
			LOG.error("Found " + numFailures + " failures. Halting server start.");
			throw new StartupException("A schema check on the database did not pass.  Please see your server log file for more details.");
		} else if (numWarnings > 0) {
			LOG.warn("Found " + numWarnings + " warnings. Your database configuration may be unsupported and/or experience performance problems.");
		}

		IWebUIThemesManager webUIThemesManager = engine.getWebUIThemesManager();
		webUIThemesManager.checkIntegrity();
	}

	/**
	 * Initializes conversion routines needed for rendering folks documents (Word, Powerpoint).
	 *
	 * @return true if initialization completed, false otherwise.
	 */
	private boolean initializeDocumentConversion() {
		boolean completed = true;
		if (documentProvider == null) {
			List<IBinaryFileConverterFactory> converterFactories = Lists.newArrayList();
			converterFactories.add(new PDFBinaryFileConverterFactory());
			converterFactories.add(new PrintDriverBinaryFileConverterFactory());
			converterFactories.add(new AsposeViaPdfboxDocxConverterFactory());
			converterFactories.add(new AsposePowerPointPdfConverterFactory());
			converterFactories.add(new AsposeVisioPdfConverterFactory());
			documentProvider = new DocumentProvider(converterFactories);
			completed = (documentProvider != null);
		}
		return completed;
	}

	/**
	 * Initializes conversion routines needed for rendering Excel spreadsheets with native graphs and images.
	 *
	 * @return true if initialization completed, false otherwise.
	 */
	private boolean initializeSpreadsheetConversion() {
		boolean completed = true;
		if (spreadsheetProvider == null) {
			spreadsheetProvider = new AsposeSpreadsheetProvider();
			completed = (spreadsheetProvider != null);
		}
		return completed;
	}


	/**
	 * Code Collaborator has been requested to shutdown. Shutdown code
	 */
	public synchronized void stop() {
		if (!started) {
			// we actually stopped more times than we were started. Let's see
			// where this is happening
			LOG.warn("Application not running when stop was called.");
		} else {
			// we were actually started. Let's log this event
			LOG.info("Stop called.  Beginning shutdown.");
			// Write the LicenseCode seats in use count to the log
			licenseLog.debug("Server is going to shutdown, releasing " + LicenseCode.getSeatsInUse() + " licenses");
		}

		// abort execution of BatchTasks
		EmailNotifier.getInstance().shutdown();
		BatchTasks.stop();
		PeriodicTasks.stopPeriodicTasks();

		if (documentProvider != null) {
			documentProvider.shutdown();
		}

		if (spreadsheetProvider != null) {
			spreadsheetProvider.shutdown();
		}

		// Close connections to the data model
		shutdownDatamodel();

		GitHubPollingService.shutdown();

		started = false;
		LOG.info(Product.current.getProductName() + " stopped.");
	}

	public synchronized boolean isStarted() {
		return started;
	}

	/*
	 * Initialize Collaborator Properties from the servlet context init parameters
	 */
	private void initializeCollaboratorProperties() {
		CollabConfig properties = CollabConfig.instance;
		// the authentication parameter
		properties.setCollaboratorAuthentication(context.getInitParameter("collaborator-authentication"));
		// The system administrator account
		properties.setSystemAdministrator(context.getInitParameter("system-administrator"));
		// System administrator roles
		properties.setAdminRoles(context.getInitParameter("admin-roles"));
		// User roles
		properties.setUserRoles(context.getInitParameter("user-roles"));
		// Path to migrate database data from
		properties.setDatabaseMigrationPath(context.getInitParameter("database-migration-data-path"));
		// Catalog name
		properties.setDatabaseCatalogName(context.getInitParameter("database-catalog-name"));
		// P4 protection settings script
		properties.setP4ProtectsScript(context.getInitParameter("p4-protects-script"));
	}

	/**
	 * Open connection to database
	 */
	private boolean initializeDatabaseType(boolean verboseLogging) {
		try {
			try (Connection databaseConnection = CollabReusable.getDatabaseConnection()) {
				String errorMsg = DatabaseManager.initializeDatabaseType(databaseConnection);
				if (errorMsg != null) {
					CollabReusable.setLastManagerException(new Exception(errorMsg));
				}
				return errorMsg == null;
			}
		} catch (SQLException sql) {
			String message = "Could not acquire connection to initialize database.";
			if (verboseLogging) {
				LOG.error(message, sql);
			} else {
				LOG.error(message);
			}
			CollabReusable.setLastManagerException(sql);
		} catch (NamingException ne) {
			String message = "Could not acquire connection to initialize database.  This is likely due to an LDAP configuration issue.";
			if (verboseLogging) {
				LOG.error(message, ne);
			} else {
				LOG.error(message);
			}
			CollabReusable.setLastManagerException(ne);
		}

		return false;
	}

	/**
	 * Success starts true and is cleared only by a null engine, a failed or declined upgrade, or
	 * an IOException. The license values are logged at warn level so they appear with default
	 * logging. onServerStart runs only when the model is compatible or was upgraded without error.
	 */
	private boolean initializeDataModel(Engine engine) {
		boolean success = true;
		LOG.info("initializing data model");

		if (engine == null) {
			success = false;
		} else {
			LOG.info("engine acquired");

			LOG.warn("Server version: " + Product.current.getDisplayProductVersion());
			SystemGlobals globals = engine.getSystemGlobals();
			LOG.warn("Server license company key: " + globals.getLicenseCompanyKey());
			LOG.warn("Server license node id: " + globals.getServerLicenseNodeIDString());
			LOG.warn("Server license fixed seats:" + globals.getLicenseFixedUsers());
			LOG.warn("Server license floating seats: " + globals.getLicenseFloatingUsers());
			LOG.warn("Server license upgrades until: " + globals.getLicenseExpirationDate());

			try {

				LOG.info("ensuring existence of large object data store");
				engine.getLargeObjectStore().initialize();

				// check to see whether database needs an upgrade
				LOG.info("checking for database upgrade");
				if (!engine.getDatabaseCondition().isDataModelCompatible()) {
					// BooleanUtils.toBoolean treats "true", "yes" and "on" as true regardless of
					// case, and an unset property as false.
					boolean autoInitialize = BooleanUtils.toBoolean(System.getProperty(PROPERTY_SMARTBEAR_DATABASE_AUTOINITIALIZE));
					if (autoInitialize) {
						// The destroy property is consulted only when auto-initialization is on,
						// and its value is passed straight to upgradeDataStore.
						boolean blowDatabase = BooleanUtils.toBoolean(System.getProperty(PROPERTY_SMARTBEAR_DESTROY_DATABASE));
						LOG.info("auto-initializing database.");
						try {
							engine.upgradeDataStore(blowDatabase);
							success = true;
						} catch (Exception e) {
							LOG.error("Exception occurred initializing database.", e);
							success = false;
						}
					} else {
						LOG.info("database needs upgrade; exiting");
						success = false;
					}

				}

				// Run any special publisher startup procedures if everything
				// went well
				if (success) {
					LOG.info("running standard server-start routines");
					engine.getSystemGlobals().onServerStart();
					LOG.info("finished standard server-start routines");
				}
			} catch (IOException ioe) {
				LOG.warn("Error initializing engine or large object data store", ioe);
				success = false;
			}
		}

		if (success) {
			LOG.info("data model initialized");
		} else {
			LOG.info("data model could not be initialized");
		}

		return success;
	}

	// Shutdown the datamodel
	private void shutdownDatamodel() {
		try {
			try {

				try (Connection connection = CollabReusable.getDatabaseConnection()) {
					DatabaseManager.DatabaseType type = DatabaseManager.getDatabaseType();
					DatabaseEngineImplementation impl = type.getEngineImpl(connection, null);
					IDatabaseDialect dialect = impl.getStoredProcedures().getDatabaseDialect();
					dialect.shutdown(impl.getDatabaseConnection());
				}

			} finally {
				QueryExecutionMonitor monitor = QueryExecutionMonitor.getInstance();
				if (monitor.isRunning()) {
					monitor.stop();
				}
			}
		} catch (NamingException | SQLException ne) {
			LOG.warn("Could not cleanly shutdown database connections.", ne);
		}
	}

	/**
	 * grab value from context files and associate with content-cache object
	 */
	private void initializeContentCache() {
		String contentCache = context.getInitParameter("content-cache");
		if (contentCache != null) {
			SystemGlobals.setContentCache(contentCache);
		}
	}

	/**
	 * Records the webserver path and creates the directory if it is missing; a failed mkdirs only
	 * logs a warning and does not stop startup.
	 */
	private void initializeWebserver() {
		String webserver = context.getInitParameter("content-webserver");
		if (webserver != null) {
			SystemGlobals.setWebserver(webserver);
			File webserverDir = new File(webserver);
			if (!webserverDir.exists() && !webserverDir.mkdirs()) {
				LOG.warn("Can't create folder " + webserverDir.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns true only after the whole package loads. Each earlier exit returns false with a log
	 * message: no path configured, file missing or unreadable, tables already present, or a build
	 * mismatch. Exceptions from any of these steps are caught and also give false.
	 */
	private boolean doDatabaseImport(Engine engine) {
		// extract database file content path from application context and turn it into a
		// zip file
		String dbDataFilePath = CollabConfig.instance.getDatabaseMigrationPath();
		if (StringUtils.isBlank(dbDataFilePath)) {
			LOG.info("No database migration path specified");
			return false;
		}
		File dbDataFile = new File(dbDataFilePath);
		String realDbDataFilePath = PathUtils.canonicalize(dbDataFile);
		LOG.info("Database migration data file path set to: " + realDbDataFilePath);
		if (!dbDataFile.exists()) {
			LOG.info("Database migration data file doesn't exist: " + realDbDataFilePath);
			return false;
		}
		if (!dbDataFile.canRead()) {
			LOG.error("No permissions to read database migration data file: " + realDbDataFilePath);
			return false;
		}

		try {

			DatabaseConnection connection = engine.getImplData().getDatabaseConnection();
			IDatabaseDialect dialect = connection.getDialect();
			Set<String> tables = dialect.getTables(connection);

			// Refuses to import over an existing schema; any existing table blocks the import.
			if (!tables.isEmpty()) {
				LOG.error("Not able to migrate database data: the database contains the following tables: " + Joiner.on(", ").join(tables)
					+ ". You can only migrate data into an empty database.  This prevents accidental data erasure.");
				return false;
			}

			// The build check is skipped in internal development mode. Otherwise the zip's
			// product.properties must carry the same build as the running product.
			if (!WelvitroUtils.INTERNAL_DEV_MODE) {
				ZipFile zf = null;
				try {
					zf = new ZipFile(dbDataFile);
					ZipEntry entry = zf.getEntry("product.properties");
					Properties productProperties = new Properties();
					productProperties.load(zf.getInputStream(entry));
					String dumpName = productProperties.getProperty("product");
					String dumpBuild = productProperties.getProperty("build");
					// Compared as strings: a dump build of "1234" matches a product build of 1234.
					String productBuild = Integer.toString(Product.current.getProductBuild());
					if (!StringUtils.equals(dumpBuild, productBuild)) {
						LOG.error("Not able to migrate database data: Migration data file came from " + dumpName + " with minor version " + dumpBuild);
						return false;
					}
				} finally {
					if (zf != null) {
						zf.close();
					}
				}
			}

			// The stream is opened after the zip is closed. The data store and the large object
			// store are initialized before loading, because the tables do not exist yet.
			FileInputStream input = new FileInputStream(dbDataFile);
			try {
				((IEngineImplementationDataStore) engine.getImpl()).initializeDataStore();
				engine.getLargeObjectStore().initialize();

				LOG.info("Starting database migration from: " + realDbDataFilePath);
				IDataImportHelper dataImportHelper = dialect.getDataImportHelper();
				// Some dialects return no helper. When one exists, endImport runs in the finally
				// block, so it is paired with beginImport even when the load throws.
				if (dataImportHelper != null) {
					dataImportHelper.beginImport();
				}
				try {
					DataPackageUtils.loadEverything(input, engine, new NullProgressMonitor());
					LOG.info("Finished database migration");
				} finally {
					if (dataImportHelper != null) {
						dataImportHelper.endImport();
					}
				}
				// Reached only after a successful load, so notifications are not sent for data
				// that came from the dump.
				disableEmailNotifications(engine);
			} finally {
				IOUtils.closeQuietly(input);
			}
			return true;
		} catch (Exception e) {
			LOG.error("Not able to migrate database data from " + realDbDataFilePath, e);
			return false;
		}
	}

	/**
	 * Clears the global email flag, then mails the system user's address from the default sender,
	 * with a link to the admin email page. A MessagingException is only logged, so the import
	 * still counts as successful.
	 */
	private void disableEmailNotifications(Engine engine) {
		SystemGlobals globals = engine.getSystemGlobals();
		globals.setEmailEnabled(false);
		LOG.info("Email notifications disabled after load from dump.");
		try {
			EmailBean email = Mailer.createEmailBean(engine, globals.getDefaultFromAddress(),
				"", new String[] { engine.userGetSystem().getEmail() }, engine.userGetSystem().getDisplayName(), null, null,
				"Email notifications disabled", "Because the " + Product.current.getProductName()
					+ " database was restored from a dump file, " + "email notifications have been disabled.  This is done to prevent users from receiving "
					+ "duplicate or otherwise spurious email messages.  To reenable email notifications, "
					+ "see the email tab of the administration settings page: <"
					+ globals.getUrlExternalObject("go?step=AdminEmail&page=Admin", false) + ">.");
			Mailer.sendEmail(email);
		} catch (MessagingException me) {
			LOG.error("Could not send administrator an email regarding the disabling of email notifications.", me);
		}
	}

	public DocumentProvider getDocumentProvider() {
		return documentProvider;
	}

	public SpreadsheetProvider getSpreadsheetProvider() {
		return spreadsheetProvider;
	}

	public ParseLinesCache getParseLinesCache() {
		return parseLinesCache;
	}

	public SyntaxColoringHtmlCache getSyntaxHighlightCache() {
		return syntaxHighlightCache;
	}

	public VersionDiffCache getVersionDiffCache() {
		return versionDiffCache;
	}

	private ParseLinesCache initializeParseLinesCache() {
		return new ParseLinesCache();
	}

	/**
	 * Checked exception used only inside start to carry a user-facing message and an optional
	 * cause to its handler.
	 */
	private static class StartupException extends Exception {
		private static final long serialVersionUID = -946039754431413605L;

		StartupException(String message) {
			super(message);
		}

		StartupException(String message, Exception cause) {
			super(message, cause);
		}
	}

	/**
	 * Runs under the class monitor, and only once per class load because of the static flag. Each
	 * non-null user id among the floating seats in use is loaded and given a last-logout note,
	 * then saved; ids that load no user are skipped.
	 */
	private static synchronized void logoutUsersAfterRestart(Engine engine) {
		// logout already logged in user after restart
		if (!checkLoggedInUsersAfterRestart) {
			// get the id of logged in users cached in the memory
			final Integer[] loggedInUsers = LicenseCode.getFloatingSeatsInUse(engine);
			if ((loggedInUsers != null) && (loggedInUsers.length > 0)) {
				for (Integer userId : loggedInUsers) {
					if (null != userId) {
						// logoff user
						final User user = engine.loadEngineObjectById(User.class, userId);
						if (user != null) {
							user.setLastLogout("admin logoff of logged in user after restart");
							user.save();
							LOG.debug("user id=" + user.getId() + " " + user.getDisplayName() + " was automatically logout after restart of the Collaborator");
						}
					}
				}
			}
			checkLoggedInUsersAfterRestart = true;
		}

		LOG.debug("automatic logoff for the logged in users is done");
	}

}
