/*
 * Forwards servlet counters and timings from the ServletStateManager.INSTANCE singleton and holds
 * no state of its own.
 */
package com.welvitro.ccollab.mbeans;

import com.welvitro.ccollab.cache.ServletStateManager;

import javax.management.openmbean.CompositeData;

public final class ServletState implements ServletStateMBean {

	public static final String NAME = "ServletState";

	public long getWebAppServletHitCount() {
		return ServletStateManager.INSTANCE.getWebAppServletHitCount();
	}
	/**
	 * Converted to CompositeData, an open type, so generic JMX consoles can show it without the
	 * application's classes on their classpath.
	 */
	public CompositeData getServletExecutionTime() {
		return ServletStateManager.INSTANCE.getServletExecutionMillis().toCompositeData();
	}
	public void resetServletStatistics() {
		ServletStateManager.INSTANCE.resetServletStatistics();
	}
	public long getLoginAuthenticatedCount() {
		return ServletStateManager.INSTANCE.getLoginAuthenticatedCount();
	}
	public long getFailureOverLicenseCount() {
		return ServletStateManager.INSTANCE.getFailureOverLicenseCount();
	}
	public long getMillisSinceStatReset() {
		return ServletStateManager.INSTANCE.getMillisSinceStatReset();
	}
	public long getServletUptimeMillis() {
		return ServletStateManager.INSTANCE.getServletUptimeMillis();
	}
}
