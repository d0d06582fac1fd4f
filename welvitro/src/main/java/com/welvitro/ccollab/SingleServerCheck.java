/*
 * Servlet filter that detects a second server instance using the same database. On the first
 * request after the application has started and the engine is valid, init generates a GUID in the
 * system globals from this machine's start time, URL, version and IP addresses, then saves it.
 * Every later request compares that cached GUID with the one currently stored. A different value
 * means another instance registered afterwards, so the filter shows an error page instead of
 * running the chain. A system property can turn the check off.
 */
package com.welvitro.ccollab;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.logging.ThrottledLogger;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SingleServerCheck implements Filter {
	private static final String WARNING_ANOTHER_SERVER_INSTANCE = "Another server may have begun using the database. "
			+ "This server's GUID: '%s', other server's GUID: '%s'.";

	protected final static Log LOG = LogFactory.getLog(SingleServerCheck.class);
    /**
     * Every request after a mismatch reaches the warning, so repeats are logged at most once per
     * hour.
     */
    private static final ThrottledLogger TLOG = new ThrottledLogger(LOG, 60 * 60 * 1000L); // 1-hr throttle

    private static final Comparator<? super InetAddress> PUBLIC_FIRST = new Comparator<InetAddress>()
    {
        public int compare(InetAddress o1, InetAddress o2)
        {
            boolean v1 = o1.isLoopbackAddress();
            boolean v2 = o2.isLoopbackAddress();
            if (!v1 && v2) return -1;
            if (v1 && !v2) return 1;
            v1 = o1.isLinkLocalAddress();
            v2 = o2.isLinkLocalAddress();
            if (!v1 && v2) return -1;
            if (v1 && !v2) return 1;
            v1 = o1.isSiteLocalAddress();
            v2 = o2.isSiteLocalAddress();
            if (!v1 && v2) return -1;
            if (v1 && !v2) return 1;
            return o1.getHostAddress().compareTo(o2.getHostAddress());
        }
    };

	/**
	 * Shared by all requests. It stays null until init succeeds and is never reset afterwards, so
	 * a GUID stored later by another instance cannot replace it.
	 */
	private static String instanceId = null;

	/**
	 * Synchronized so that concurrent first requests register only one GUID. It returns false,
	 * leaving instanceId null, until the application is started and the engine is valid, and check
	 * stays silent in that state.
	 */
	private static synchronized boolean init(Engine engine) {
		if (instanceId != null) return true;
        if (!CodeCollaborator.getInstance().isStarted()) return false;
        if (!engine.isValid()) return false;
		String info = getInstanceInfo();
		instanceId = engine.getSystemGlobals().generateInstanceId(info);
        engine.saveAll();
        LOG.info("Started with instance GUID: " + instanceId);
        LOG.info("Instance info:\n" + info);
        return true;
	}
	
	private static String getInstanceInfo() {
		StringBuilder info = Strings.build(new StringBuilder(),
                "Started at: ", new Date().toString(), "\n",
                "Accessed via: ", CollabReusable.getUrl(""), "\n",
                "Running version: ", Product.current.getProductVersionNumber(), "\n",
                "IP Address(es):\n"
        );
        List<InetAddress> addresses = getAddresses();
        for (InetAddress address : addresses)
        {
            info.append(address.getHostAddress());
            info.append("\n");
        }
        if (addresses.isEmpty())
        {
            info.append("(Could not retrieve any IP addresses.)\n");
        }
        return info.toString();
	}
	
	/**
	 * Collects every address of every interface. A SocketException yields an empty list, which
	 * getInstanceInfo reports as text instead of failing.
	 */
	private static List<InetAddress> getAddresses() {
        Enumeration<NetworkInterface> ifaces;
        try
        {
            ifaces = NetworkInterface.getNetworkInterfaces();
        }
        catch(SocketException e)
        {
            return Collections.emptyList();
        }

        List<InetAddress> addresses = Lists.newArrayListWithCapacity(10);
        while (ifaces.hasMoreElements())
        {
            NetworkInterface iface = ifaces.nextElement();
            Enumeration<InetAddress> iaddrs = iface.getInetAddresses();
            while (iaddrs.hasMoreElements())
            {
                addresses.add(iaddrs.nextElement());
            }
        }
        Collections.sort(addresses, PUBLIC_FIRST);
        return addresses;
    }
	
	/**
	 * An unset property means enabled. Any value other than "true", ignoring case, disables the
	 * check, following Boolean.parseBoolean.
	 */
	public static boolean enabled() {
		String prop = System.getProperty("com.welvitro.ccollab.server.check-concurrent");
		if (prop == null) return true;
		return Boolean.parseBoolean(prop);
	}

	public static String check(Engine engine) {
		// Ignore this mechanism if it's turned off
		if (!enabled()) return null;

		// Don't do anything if this server hasn't yet been initialized
		if (!init(engine)) return null;
		
		// If no one else has registered, then no problems
		SystemGlobals systemGlobals = engine.getSystemGlobals();
		String otherInstanceId = systemGlobals.getInstanceId();
		// Null means no instance has registered yet, which counts as no conflict.
		if (otherInstanceId == null) return null;

		// If this instance is the same as the other instance, no problems
		if (StringUtils.equals(instanceId, otherInstanceId)) return null;

        // Otherwise, we're in trouble
        TLOG.warn(String.format(WARNING_ANOTHER_SERVER_INSTANCE, instanceId, otherInstanceId));
        return getErrorMessage(engine);
	}

	/**
	 * Reads the stored GUID and instance info again, so the page describes whichever server
	 * registered last.
	 */
	private static String getErrorMessage(Engine engine) {
        String productName = Product.current.getProductName();
		StringBuilder out = Strings.build(
				new StringBuilder(),
				"Another server may have begun using the database that ", productName, " is using.", " Please try reloading this page.  If this error persists, please notify",
				" your ", productName, " administrator. ", " If you believe you have received this message in error, your administrator", " may restart the web service to resume normal operation.",
				"\n\n",
				"Debug information:\n",
				"This server's GUID: ", instanceId, "\n",
				"Other server's GUID: ", engine.getSystemGlobals().getInstanceId(), "\n\n",
				"Information about the other server using the database:\n", engine.getSystemGlobals().getInstanceInfo()
		);
		return out.toString();
	}

	@Override
	public void destroy() {
	    // Nothing to do by default
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Nothing to do by default
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest hRequest = (HttpServletRequest) request;
        HttpServletResponse hResponse = (HttpServletResponse) response;
		
		// Before initialization there is no engine to check, so the application error page is
		// shown and the chain is not run.
		if (!CollabUtils.isApplicationInitialized())
        {
            CollabUtils.printApplicationErrorPage(hRequest, hResponse);
            return;
        }
        
        // Must run before getEngine so that the request has an engine for check.
        CollabReusable.init(hRequest);
		Engine engine = CollabReusable.getEngine(hRequest);
		String error = check(engine);
		if (error != null) {
			CollabUtils.printErrorPage(hRequest, hResponse, "Concurrency Exception", error);
			return;
		}
		
		// Proceed to normal processing
		chain.doFilter(request, response);
	}
}
