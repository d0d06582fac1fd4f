/*
 * Starts and stops the web application around the servlet context lifecycle. On start it marks the
 * product as running in its web view and registers JMX beans for the caches, the diagnostics, four
 * log4j loggers and their appenders, under names keyed by the context path. It then starts the
 * CodeCollaborator singleton, logs startup facts and raises a per-context-path counter kept in
 * system properties. On shutdown it unregisters each bean it recorded, stops the singleton and
 * lowers the same counter by one. The counter key sits in a static field so that contextDestroyed
 * and getContextPathCounterProperty see the key built during contextInitialized.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.cache.ServletStateManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ProductView;
import com.welvitro.ccollab.mbeans.ApplicationStateCache;
import com.welvitro.ccollab.mbeans.CollabDiagnostics;
import com.welvitro.ccollab.mbeans.DiffCache;
import com.welvitro.ccollab.mbeans.LinesCache;
import com.welvitro.ccollab.mbeans.ServletState;
import com.welvitro.ccollab.mbeans.SyntaxHighlightCache;
import com.welvitro.ccollab.statistic.StatisticCollectionSystemService;
import com.welvitro.util.WelvitroUtils;

import java.beans.IntrospectionException;
import java.lang.management.ManagementFactory;
import java.util.HashSet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.apache.log4j.jmx.AppenderDynamicMBean;
import org.apache.log4j.jmx.LoggerDynamicMBean;
import org.owasp.esapi.ESAPI;

public class CollaboratorInitializationListener implements ServletContextListener
{
    private static final Log LOG = LogFactory.getLog(CollaboratorInitializationListener.class);

    /**
     * Set only in contextInitialized and null until then, so getContextPathCounterProperty and
     * contextDestroyed depend on initialization having run. Because the field is static, a later
     * initialization in the same class loader overwrites it.
     */
    private static String contextPathCounterProperty;

    public static String getContextPathCounterProperty()
    {
        return contextPathCounterProperty;
    }

    /**
     * Order matters here. The product view and mail property are set first, and the MBeans exist
     * before the application starts. The servlet context reaches the singleton before the
     * authenticator is set up and start(true) is called. The counter is raised only after every
     * earlier step returns, so an exception thrown earlier leaves it unchanged.
     */
    public void contextInitialized(ServletContextEvent event)
    {
        Product.current.setProductView(ProductView.WEB_INTERFACE);
        // Sets a JVM-wide JavaMail property, so it affects every mail session in the process, not
        // just this web application's.
        System.setProperty("mail.mime.encodeparameters", "true");

        ServletStateManager.INSTANCE.registerServletInitialization();
        registerMBeans(event.getServletContext());

        // The returned encoder is discarded; the call is made so that ESAPI initializes during
        // startup.
        ESAPI.encoder();

        CodeCollaborator codeCollaborator = CodeCollaborator.getInstance();
        codeCollaborator.setServletContext(event.getServletContext());
        UserAuthenticators.initializeAuthenticator(event.getServletContext());
        codeCollaborator.start(true);

        logStartupInfo();

        // The property name carries the context path. For path "/collab" it is
        // "com.welvitro.collaborator.contextPath_/collab", so each deployment in the same JVM
        // counts on its own key.
        contextPathCounterProperty = ("com.welvitro.collaborator.contextPath" + '_' + event.getServletContext().getContextPath());
        // Adds 1 to the counter held in the system property; contextDestroyed subtracts 1 from the
        // same key.
        WelvitroUtils.incrementSystemPropertyCounter(contextPathCounterProperty, 1);
    }

    /**
     * Registers six application MBeans, then the logging ones, all on the platform MBean server
     * that the whole JVM shares. Putting the context path in each name keeps two deployments in
     * one JVM from colliding. A failed registration is logged and skipped rather than stopping
     * startup.
     */
    private void registerMBeans(ServletContext context)
    {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        // The root context has an empty path; it is replaced by "/" so that the path key in each
        // object name has a value.
        String cn = StringUtils.defaultIfEmpty(context.getContextPath(), "/");
        safeRegisterMBean(mbs, new SyntaxHighlightCache(), generateMBeanName(cn, "SyntaxHighlightCache"));
        safeRegisterMBean(mbs, new LinesCache(), generateMBeanName(cn, "LinesCache"));
        safeRegisterMBean(mbs, new DiffCache(), generateMBeanName(cn, "DiffCache"));
        safeRegisterMBean(mbs, new ServletState(), generateMBeanName(cn, "ServletState"));
        safeRegisterMBean(mbs, new ApplicationStateCache(), generateMBeanName(cn, "ApplicationStateCache"));
        safeRegisterMBean(mbs, new CollabDiagnostics(), generateMBeanName(cn, "CollabDiagnostics"));

        registerLoggingMBeans(mbs, cn);
    }

    /**
     * Handles four loggers the same way: an MBean for the logger, then an MBean for one named
     * appender when one could be built. A failed appender drops only that appender's bean; the
     * logger bean is still registered.
     */
    private void registerLoggingMBeans(MBeanServer mbs, String cn)
    {
        Logger rootLogger = Logger.getRootLogger();
        safeRegisterMBean(mbs, new LoggerDynamicMBean(rootLogger), generateMBeanName(cn, "Logging", "Application Logger"));
        AppenderDynamicMBean applicationAppender = createAppenderMBean(rootLogger, "CodeCollaborator");
        if (applicationAppender != null)
            safeRegisterMBean(mbs, applicationAppender, generateMBeanName(cn, "Logging", "Application Log"));

        Logger licenseLogger = Logger.getLogger("com.welvitro.ccollab.license");
        safeRegisterMBean(mbs, new LoggerDynamicMBean(licenseLogger), generateMBeanName(cn, "Logging", "License Logger"));
        AppenderDynamicMBean licenseAppender = createAppenderMBean(licenseLogger, "CodeCollaboratorLicense");
        if (licenseAppender != null)
            safeRegisterMBean(mbs, licenseAppender, generateMBeanName(cn, "Logging", "License Log"));

        Logger remoteSystemLogger = Logger.getLogger("rsLog");
        safeRegisterMBean(mbs, new LoggerDynamicMBean(remoteSystemLogger), generateMBeanName(cn, "Logging", "Remote system Logger"));
        AppenderDynamicMBean rsAppender = createAppenderMBean(remoteSystemLogger, "RemoteSystem");
        if (rsAppender != null) {
            safeRegisterMBean(mbs, rsAppender, generateMBeanName(cn, "Logging", "Remote System Log"));
        }

        Logger remoteSystemApiLogger = Logger.getLogger("rsApiLog");
        safeRegisterMBean(mbs, new LoggerDynamicMBean(remoteSystemApiLogger), generateMBeanName(cn, "Logging", "Remote system API Logger"));
        AppenderDynamicMBean rsApiAppender = createAppenderMBean(remoteSystemApiLogger, "RemoteSystemAPI");
        if (rsApiAppender != null) {
            safeRegisterMBean(mbs, rsApiAppender, generateMBeanName(cn, "Logging", "Remote System API Log"));
        }
    }

    /**
     * Wraps the appender of the given name on the given logger; despite the parameter name, that
     * logger is not always the root logger. Any throwable from the lookup or the constructor is
     * logged and yields null, which callers read as "skip registration".
     */
    private AppenderDynamicMBean createAppenderMBean(Logger rootLogger, String name)
    {
        try
        {
            return new AppenderDynamicMBean(rootLogger.getAppender(name));
        }
        catch (IntrospectionException ie)
        {
            LOG.warn("Could not create MBean for log appender: " + name, ie);
        }
        catch (Throwable th)
        {
            LOG.error("Unexpected error creating MBean for log appender: " + name, th);
        }

        return null;
    }

    /**
     * Records the ObjectName only after registerMBean succeeds, so safeUnregisterMBeans touches
     * only names this listener registered itself. The listed exceptions, such as a name already
     * taken by another deployment, are logged as warnings. Other runtime exceptions are not caught
     * and reach contextInitialized.
     */
    private void safeRegisterMBean(MBeanServer server, Object bean, String name)
    {
        try
        {
            ObjectName oname = new ObjectName(name);
            if (LOG.isDebugEnabled())
                LOG.debug("Registering mbean: " + oname);
            server.registerMBean(bean, oname);
            registeredMBeans.add(oname);
        }
        catch (MalformedObjectNameException e)
        {
            LOG.warn("Could not register mbean: " + name, e);
        }
        catch (NullPointerException e)
        {
            LOG.warn("Could not register mbean: " + name, e);
        }
        catch (InstanceAlreadyExistsException e)
        {
            LOG.warn("Could not register mbean: " + name, e);
        }
        catch (MBeanRegistrationException e)
        {
            LOG.warn("Could not register mbean: " + name, e);
        }
        catch (NotCompliantMBeanException e)
        {
            LOG.warn("Could not register mbean: " + name, e);
        }
    }

    /**
     * Builds a JMX object name without quoting. For context "/collab" and type "DiffCache" it
     * gives "com.welvitro.ccollab:path=/collab,type=DiffCache". A context path with a character
     * that ObjectName forbids unquoted, such as a comma or colon, makes the name malformed, and
     * the bean is skipped.
     */
    private String generateMBeanName(String context, String type)
    {
        return "com.welvitro.ccollab:path=" + context + ",type=" + type;
    }

    /**
     * Adds a cat key so the logging beans group apart. For "/collab", "Logging" and "License Log"
     * it gives "com.welvitro.ccollab:path=/collab,cat=Logging,type=License Log".
     */
    private String generateMBeanName(String context, String category, String type)
    {
        return "com.welvitro.ccollab:path=" + context + ",cat=" + category + ",type=" + type;
    }

    /**
     * Walks every name recorded at registration. A name that something else already removed is
     * logged, and the loop goes on with the rest.
     */
    private void safeUnregisterMBeans()
    {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName oname : registeredMBeans)
        {
            try
            {
                if (LOG.isDebugEnabled())
                    LOG.debug("Unregistering mbean: " + oname);
                mbs.unregisterMBean(oname);
            }
            catch (InstanceNotFoundException e)
            {
                LOG.warn("Could not unregister mbean: " + oname, e);
            }
            catch (MBeanRegistrationException e)
            {
                LOG.warn("Could not unregister mbean: " + oname, e);
            }
        }
    }

    /**
     * Logs the product name with version and build as "version.build", the Java runtime name and
     * version, and the maximum and current heap in bytes, then records a server start event.
     */
    private void logStartupInfo()
    {
        final Product product = Product.current;

        LOG.info("Starting " + product.getProductName() + " " + product.getProductVersionNumber() + "." + product.getProductInternalBuildNumber());
        LOG.info("Using " + System.getProperty("java.runtime.name") + ' ' + System.getProperty("java.runtime.version"));
        LOG.info("VM Max Memory: " + Runtime.getRuntime().maxMemory());
        LOG.info("VM Current Memory: " + Runtime.getRuntime().totalMemory());
        StatisticCollectionSystemService.registerServerStartEvent();
    }

    /**
     * Undoes startup in turn: it unregisters the beans, stops the singleton and lowers the counter
     * by 1, using the key saved in contextInitialized.
     */
    public void contextDestroyed(ServletContextEvent event)
    {
        LOG.info("Collaborator context destroyed.  Shutting down.");
        safeUnregisterMBeans();
        CodeCollaborator.getInstance().stop();

        WelvitroUtils.incrementSystemPropertyCounter(contextPathCounterProperty, -1);
        LOG.info("Finished shutting down.");
    }

    /**
     * Object names that this listener instance registered; safeRegisterMBean fills the set and
     * safeUnregisterMBeans reads it.
     */
    private HashSet<ObjectName> registeredMBeans = new HashSet<ObjectName>();
}
