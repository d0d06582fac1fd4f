/*
 * Lists the statistics ApplicationStateCache exposes. Under the standard MBean naming rule, each
 * getter becomes a read-only attribute named without its get prefix.
 */
package com.welvitro.ccollab.mbeans;

import java.util.Date;

public interface ApplicationStateCacheMBean {
	public String getProductName();

	public String getProductVersion();

	public int getProductVersionBuild();

	public int getNumReviews();

	public int getNumReviewsInProgress();

	public int getNumReviewsCompleted();

	public int getNumUsers();

	public int getNumUsersDisabled();

	public int getNumUsersWithAdminAccess();

	public int getNumUsersCurrentlyLoggedIn();

	public int getNumUsersActivePast24Hours();

	public int getNumUsersActivePast30Days();

	public String getLicenseType();

	public int getLicenseSeatsAllowed();

	public int getLicenseSeatsAllowedGrace();

	public int getLicenseSeatsInUse();

	public Date getLicenseExpirationDate();

	public Date getLicenseUpgradesExpirationDate();

	public String getLicenseNodeId();

	public String getLicenseCompanyKey();

	public String[] getLicenseCodes();

	/**
	 * Negative until the first update, in which case the readable form below returns a fixed
	 * message instead of a duration.
	 */
	public long getMillisSinceLastUpdate();

	public String getReadableTimeSinceLastUpdate();
}
