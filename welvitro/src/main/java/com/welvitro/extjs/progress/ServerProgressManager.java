package com.welvitro.extjs.progress;

import com.welvitro.annotations.Mutable;
import com.welvitro.annotations.ThreadSafe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Single process-wide registry of monitors keyed by id. Every public method synchronizes on the
 * one instance.
 */
@ThreadSafe
@Mutable
public enum ServerProgressManager
{
	INSTANCE;
	
	/**
	 * Creates a new ServerProgressMonitor and stores it for later access whilst it's in-progress.
	 * "Stale" monitors (those that haven't been get or created recently) are also forgotten.
	 * <p>
	 * The caller can add the ServerProgressMonitor to a Task to get reports on progress
	 * @return a new ServerProgressMonitor instance.
	 */
	public synchronized ServerProgressMonitor createProgressMonitor(String monitorGuid)
	{
		// Expiry happens only here, so stale monitors linger until the next create.
		removeStaleMonitors(); 
		
		ServerProgressMonitor m = new ServerProgressMonitor(monitorGuid);
		final ProgressBean bean = new ProgressBean();
		bean.monitor = m;
		bean.updateLastAccessedTime();
		
		// On a duplicate id the new monitor replaces the old one, and the old one becomes
		// unreachable.
		if ( monitorBeans.put( m.getId() , bean ) != null )
			log.error("Monitor GUID collision on '"+m.getId()+"', passed in '"+monitorGuid+"'");
		
		return m;
	}
	
	/**
	 * Returns a monitor bearing the specified id or null if none is found, which can happen
	 * if it's too old or is improperly registered.
	 * 
	 * Automatically updates the amount of time it's been accessed when this is called.
	 */
	public synchronized ServerProgressMonitor getProgressMonitor(String id)
	{
		// Null and empty ids both return null without touching the map.
		if ( StringUtils.isEmpty(id) )
			return null;
		
		final ProgressBean bean = monitorBeans.get(id);
		if ( bean == null ) 
			return null;
		
		// Each lookup restarts the stale clock, so a client that keeps polling keeps its monitor
		// alive.
		bean.updateLastAccessedTime();
		return bean.monitor;
	}
	
	public synchronized void forgetProcessMonitor(String id)
	{
		monitorBeans.remove(id);
	}
	
	/**
	 * Returns a copy, so callers may iterate it without holding the lock.
	 */
	public synchronized Collection<ServerProgressMonitor> getAllProcessMonitors()
	{
		ArrayList<ServerProgressMonitor> monitors = new ArrayList<ServerProgressMonitor>(monitorBeans.size());
		for (ProgressBean bean : monitorBeans.values())
			monitors.add(bean.monitor);
		return monitors;
	}
	
	private synchronized void removeStaleMonitors()
	{
		// Anything last accessed more than STALE_AGE_MILLIS ago is dropped. For example, with the
		// clock at 600000, any entry below 300000 goes.
		final long millisStale = System.currentTimeMillis() - STALE_AGE_MILLIS;
		
		for (Iterator<Map.Entry<String, ProgressBean>> iter = monitorBeans.entrySet().iterator(); iter.hasNext();)
		{
			final Map.Entry<String,ProgressBean> el = iter.next();
			if ( el.getValue().millisLastAccessed < millisStale )
				iter.remove();
		}
	}
	
	@SuppressWarnings("synthetic-access")
	private static final class ProgressBean
	{
		ServerProgressMonitor monitor;
		long millisLastAccessed;
		
		void updateLastAccessedTime()
		{
			millisLastAccessed = System.currentTimeMillis();
		}
	}
	
	private static final long STALE_AGE_MILLIS = 5L * 60 * 1000; // 5 minutes 
	private final Map<String, ProgressBean> monitorBeans = new HashMap<String, ProgressBean>();
	private static final Log log = LogFactory.getLog(ServerProgressManager.class);
}
