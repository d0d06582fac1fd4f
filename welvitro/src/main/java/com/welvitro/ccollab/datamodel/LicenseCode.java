/*
 * Immutable value for a licence: the product token that picks the edition, the company key, the
 * fixed and floating seat counts, and two dates. LicenseManager builds it either from a parsed
 * SignedLicense or as the built-in free licence. LicenseManager then asks it whether it has
 * expired and whether its upgrade period covers the running build. Static helpers report which
 * users hold seats: fixed seats come from the database, floating seats from the in-memory
 * active-user counter.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;
import com.welvitro.license.LicenseProduct;
import com.welvitro.license.SignedLicense;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The licence in force: its product, seats and dates. It comes from a verified licence code, or
 * is the free edition's licence, which needs no code (see {@link LicenseManager}).
 */
public class LicenseCode {
    /** The date that stands for "never" (shown as "No expiration date"). */
    static final Date NEVER = utcDate(2099, Calendar.DECEMBER, 31);

    /**
     * Compared without regard to case. "free" marks the free licence, both here and in
     * InitManager, and isTrial checks against "trial".
     */
    static final String FREE_COMPANY_KEY = "free";
    static final String TRIAL_COMPANY_KEY = "trial";

    private final String productToken;
    private final String companyKey;
    private final int numFixedUsers;
    private final int numFloatingUsers;
    private final Date expirationDate;
    private final Date upgradeExpirationDate;

    /**
     * Keeps the Date objects themselves, and the getters hand them out, so changing one of them
     * changes this licence.
     */
    LicenseCode(String productToken, String companyKey, int numFixedUsers, int numFloatingUsers,
                Date expirationDate, Date upgradeExpirationDate) {
        this.productToken = productToken;
        this.companyKey = companyKey;
        this.numFixedUsers = numFixedUsers;
        this.numFloatingUsers = numFloatingUsers;
        this.expirationDate = expirationDate;
        this.upgradeExpirationDate = upgradeExpirationDate;
    }

    /** The free edition's licence: fixed seats for a team of ten, no expiry. */
    static LicenseCode free() {
        // Has fixed seats only (0 floating), so checkLicenseForUserLogin counts this licence's
        // seats from the users table.
        return new LicenseCode(LicenseProduct.FREE_FIXED.getProductToken(), FREE_COMPANY_KEY,
                FeatureSetFree.MAX_USERS, 0, NEVER, NEVER);
    }

    static LicenseCode of(SignedLicense license) {
        return new LicenseCode(license.getProductToken(), license.getCompanyKey(), license.getFixedSeats(),
                license.getFloatingSeats(), license.getExpires(), license.getUpgradesUntil());
    }

    /** The edition of a product token, null for a token that names none. */
    static IFeatures featuresOf(String productToken) {
        // Both COLLAB tokens map to the enterprise edition. The demo server is matched by its own
        // token string instead. A null result makes LicenseManager.select refuse the code.
        LicenseProduct product = LicenseProduct.fromToken(productToken);
        if (product == LicenseProduct.FREE_FIXED) {
            return FeatureSetFree.SINGLETON;
        } else if (product == LicenseProduct.REVIEWER_FIXED) {
            return FeatureSetProfessional.SINGLETON;
        } else if (product == LicenseProduct.COLLAB_FIXED || product == LicenseProduct.COLLAB_FLOATING) {
            return FeatureSetEnterprise.SINGLETON;
        } else if (FeatureSetDemoServer.SINGLETON.getToken().equals(productToken)) {
            return FeatureSetDemoServer.SINGLETON;
        }
        return null;
    }

    public IFeatures getProductFeatures() {
        return featuresOf(productToken);
    }

    String getProductToken() {
        return productToken;
    }

    public String getCompanyKey() {
        return companyKey;
    }

    public boolean isTrial() {
        // Case-insensitive, so a key stored as "Trial" also counts.
        return TRIAL_COMPANY_KEY.equalsIgnoreCase(companyKey);
    }

    public int getNumFixedUsers() {
        return numFixedUsers;
    }

    public int getNumFloatingUsers() {
        return numFloatingUsers;
    }

    /** When the seats expire. */
    public Date getExpirationDate() {
        return expirationDate;
    }

    /** The last release date of the product that the licence covers. */
    public Date getUpgradeExpirationDate() {
        return upgradeExpirationDate;
    }

    boolean isExpired(Date now) {
        // Expired from the exact expiry instant on, because a now equal to expirationDate already
        // counts. For example, NEVER expires at midnight UTC at the start of 31 December 2099.
        return !now.before(expirationDate);
    }

    /**
     * Why this licence may not run this version of the product (its upgrade period ended before
     * the version was released); null when it may.
     */
    public String checkIllegalUpgrade() {
        Date released = Product.current.getProductBuildDate();
        // Only a period ending strictly before the build date is refused; one ending at the same
        // instant is allowed. %tF prints the dates as yyyy-MM-dd.
        if (upgradeExpirationDate.before(released)) {
            return "The license covers versions released up to " + String.format("%tF", upgradeExpirationDate)
                    + ", but " + Product.current.getProductName() + " " + Product.current.getProductVersionNumber()
                    + " was released on " + String.format("%tF", released)
                    + ". Renew the license's upgrade period or return to the earlier version.";
        }
        return null;
    }

    /** Ids of the users holding fixed seats: the active users who have logged in. */
    public static Integer[] getFixedSeatsInUse(Engine engine) {
        // Every active user who has ever logged in holds a fixed seat, whether logged in now or
        // not.
        List<Integer> ids = LicenseStore.activeUsersLoggedInOnce(engine);
        return ids.toArray(new Integer[ids.size()]);
    }

    /**
     * Ids of the users holding floating seats of the licence in force: those logged in to this
     * server now. None when the licence has fixed seats.
     */
    public static Integer[] getFloatingSeatsInUse(Engine engine) {
        LicenseCode code = LicenseManager.getStoredLicenseCode(engine);
        // Also resets the edition in force, as getStoredLicenseCode always does. A fixed-seat
        // licence, or no licence, reports no floating holders.
        if (code == null || code.getNumFloatingUsers() == 0) {
            return new Integer[0];
        }
        Set<Integer> ids = ActiveUserCounterSingleton.getInstance().getActiveUsersMap().keySet();
        return ids.toArray(new Integer[ids.size()]);
    }

    /** Number of seats held by users logged in to this server now. */
    public static Long getSeatsInUse() {
        return Long.valueOf(ActiveUserCounterSingleton.getInstance().getActiveUsersMap().size());
    }

    private static Date utcDate(int year, int month, int day) {
        // clear() zeroes the time fields, so the result is midnight UTC at the start of the day.
        // month is Calendar's zero-based value.
        Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(year, month, day);
        return date.getTime();
    }
}
