/*
 * Serves application and license statistics read-only. Most getters fetch the current snapshot
 * from ApplicationStateCacheManager.INSTANCE and return one of its fields, while product version
 * and build come from Product.current. The class has no fields, so each call reads whatever those
 * sources hold at that moment, and nothing ties two separate calls to the same getSnapshot()
 * result. getReadableTimeSinceLastUpdate builds on getMillisSinceLastUpdate and the static
 * formatter at the end.
 */
package com.welvitro.ccollab.mbeans;

import com.welvitro.annotations.Immutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.periodic.ApplicationStateCacheManager;

import java.text.MessageFormat;
import java.util.Date;

@Immutable
@ThreadSafe
public final class ApplicationStateCache implements ApplicationStateCacheMBean {

	public static final String NAME = "ApplicationStateCache";

	public String getProductName() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getProductName();
	}

	public String getProductVersion() {
		return Product.current.getProductVersion();
	}

	public int getProductVersionBuild() {
		return Product.current.getProductBuild();
	}

	public int getNumReviews() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getNumReviews();
	}

	public int getNumReviewsInProgress() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getNumReviewsInProgress();
	}

	public int getNumReviewsCompleted() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getNumReviewsCompleted();
	}

	public int getNumUsers() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getNumUsers();
	}

	public int getNumUsersDisabled() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getNumUsersDisabled();
	}

	public int getNumUsersWithAdminAccess() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getNumUsersWithAdminAccess();
	}

	public int getNumUsersCurrentlyLoggedIn() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getNumUsersCurrentlyLoggedIn();
	}

	public int getNumUsersActivePast24Hours() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getNumUsersActivePast24Hours();
	}

	public int getNumUsersActivePast30Days() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getNumUsersActivePast30Days();
	}

	public String getLicenseType() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getLicenseType();
	}

	public int getLicenseSeatsAllowed() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getLicenseSeatsAllowed();
	}

	public int getLicenseSeatsAllowedGrace() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getLicenseSeatsAllowedGrace();
	}

	public int getLicenseSeatsInUse() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getLicenseSeatsInUse();
	}

	public Date getLicenseExpirationDate() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getLicenseExpirationDate();
	}

	public Date getLicenseUpgradesExpirationDate() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getLicenseUpgradesExpirationDate();
	}

	public String getLicenseNodeId() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getLicenseNodeId();
	}

	public String getLicenseCompanyKey() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getLicenseCompanyKey();
	}

	public String[] getLicenseCodes() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getLicenseCodes();
	}

	/**
	 * A negative result means no update has been recorded yet; getReadableTimeSinceLastUpdate
	 * depends on that sign.
	 */
	public long getMillisSinceLastUpdate() {
		return ApplicationStateCacheManager.INSTANCE.getSnapshot().getMillisSinceLastUpdate();
	}

	public String getReadableTimeSinceLastUpdate() {
		long ms = getMillisSinceLastUpdate();
		// Zero counts as updated and formats to 00:00:00.
		if (ms < 0) {
			return "Not updated yet";
		}
		else {
			return getTimeDifferenceString(ms);
		}
	}

	// Formats a duration as hh:mm:ss, rounded to the nearest second.
	static String getTimeDifferenceString(long millis) {
		long secs, mins, hours;
		// Adding 500 before integer division rounds half up to whole seconds: 3,725,499 ms gives
		// 3725 s, while 3,725,500 ms gives 3726 s.
		millis = (millis + 500) / 1000;
		// Seconds, then minutes, are each taken modulo 60. For 3725 s that is 5 s, leaving 62 min,
		// then 2 min, leaving 1 h, so the result is 01:02:05.
		secs = millis % 60;
		millis /= 60;
		mins = millis % 60;
		millis /= 60;
		// Hours keep the whole remainder with no day rollover, so 90,000,000 ms yields 25:00:00.
		hours = millis;
		// The 00 pattern pads each field to at least two digits; hours of 100 or more print in
		// full.
		return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}", hours, mins, secs); 
	}

}
