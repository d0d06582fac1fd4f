/*
 * resetServletStatistics is the single operation; the rest are read-only attributes, with
 * execution time given as CompositeData.
 */
package com.welvitro.ccollab.mbeans;

import javax.management.openmbean.CompositeData;

public interface ServletStateMBean {
	public long getWebAppServletHitCount();
	public CompositeData getServletExecutionTime();
	public void resetServletStatistics();
	public long getLoginAuthenticatedCount();
	public long getFailureOverLicenseCount();
	public long getMillisSinceStatReset();
	public long getServletUptimeMillis();
}
