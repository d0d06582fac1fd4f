/*
 * Gathers the product's fixed facts (name, version, build, stage, company details) behind one
 * shared instance, and holds two changing values. The edition is static and set from within the
 * package. The product view is per instance and set by whoever learns which interface the server
 * runs. Derived strings such as the display version and version info are built from the constants
 * on each call. Because the changing values are volatile, readers on other threads see updates
 * without extra locking.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The product: its names, version and build, the company behind it, and the edition in force.
 * <p>
 * The edition is that of the stored licence; {@link LicenseManager} sets it whenever it reads or
 * stores one. Until then (and while no valid licence is stored) it is the free edition.
 */
public final class Product {
    /**
     * The only instance, since the constructor is private; instance getters are reached through
     * it.
     */
    public static final Product current = new Product();

    private static final String PRODUCT_NAME = "Collaborator";
    private static final String VERSION = "14.0";
    private static final int BUILD = 14000;
    private static final int MINIMUM_JAVA_CLIENT_BUILD = 11300;
    private static final String STAGE = "release";
    private static final String COMPANY_NORMAL_NAME = "Welvitro";

    /** Editions that this build offers on the first-run page. */
    private static final List<String> ALLOWED_PRODUCT_TOKENS = Collections.unmodifiableList(Arrays.asList(
            FeatureSetFree.SINGLETON.getToken(), FeatureSetProfessional.SINGLETON.getToken(),
            FeatureSetEnterprise.SINGLETON.getToken()));

    /**
     * Static and volatile: one edition for the whole process, and a change made on one thread is
     * seen at once by others.
     */
    private static volatile IFeatures features = FeatureSetFree.SINGLETON;

    /**
     * Starts as UNKNOWN, so getVersionInfo names the unknown view until setProductView is called.
     */
    private volatile ProductView productView = ProductView.UNKNOWN;

    private Product() {
    }

    /** The edition of the stored licence. */
    public static IFeatures getFeatures() {
        return features;
    }

    /**
     * Package-private, so only classes of this package can change the edition.
     */
    static void setFeatures(IFeatures newFeatures) {
        features = newFeatures;
    }

    /** Whether the first-run page may offer the edition with this token. */
    public static boolean isProductTokenAllowed(String token) {
        // Matches a whole token exactly, case included, against the three editions listed above.
        return ALLOWED_PRODUCT_TOKENS.contains(token);
    }

    /** The ways of restricting review access that can be chosen. */
    public static Set<ReviewAccess> getSupportedReviewAccessSet() {
        // Builds a new set holding every ReviewAccess constant on each call, so a caller may
        // change its copy without affecting others.
        return EnumSet.allOf(ReviewAccess.class);
    }

    public void setProductView(ProductView productView) {
        this.productView = productView;
    }

    public String getProductName() {
        return PRODUCT_NAME;
    }

    public String getProductVersion() {
        return VERSION;
    }

    /** Version and build, e.g. 14.0.14000. */
    public String getProductVersionNumber() {
        return VERSION + "." + BUILD;
    }

    public String getDisplayProductVersion() {
        // Example: "name v14.0.14000 (release)", with the product name in front.
        return PRODUCT_NAME + " v" + getProductVersionNumber() + " (" + STAGE + ")";
    }

    /** Version, build and the interface this server runs, for statistics. */
    public String getVersionInfo() {
        // Example: "14.0.14000 Web Interface" after the view is set to WEB_INTERFACE, or
        // "14.0.14000 Unknown" before.
        return getProductVersionNumber() + " " + productView.getName();
    }

    public int getProductBuild() {
        return BUILD;
    }

    public String getProductInternalBuildNumber() {
        return Integer.toString(BUILD);
    }

    /** The commit the build was made from; this source tree records none. */
    public String getProductVersionScm() {
        return "none";
    }

    /** The release date of this build (midnight UTC). */
    public Date getProductBuildDate() {
        Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field first, so only the year, month and day set next remain and
        // the time is midnight in UTC.
        date.clear();
        date.set(2026, Calendar.DECEMBER, 1);
        return date.getTime();
    }

    public String getProductStage() {
        return STAGE;
    }

    public boolean isProduction() {
        // True only while STAGE is "release", as it is in this build.
        return "release".equals(STAGE);
    }

    public int getMinimumJavaClientBuild() {
        return MINIMUM_JAVA_CLIENT_BUILD;
    }

    public String getCopyrightYears() {
        return "2005-2026";
    }

    public String getCompanyNormalName() {
        return COMPANY_NORMAL_NAME;
    }

    public String getCompanyLegalName() {
        return COMPANY_NORMAL_NAME + " Inc.";
    }

    public String getCompanyUrl() {
        return "https://www.welvitro.com/";
    }

    public String getProductUrl() {
        return "https://www.welvitro.com/collaborator/";
    }

    public String getProductSalesEmail() {
        return "sales@welvitro.com";
    }

    public String getProductSalesPhone() {
        return "+1 555 0100";
    }

    public String getProductSupportEmail() {
        return "support@welvitro.com";
    }

    public String getProductSupportPhone() {
        return "+1 555 0101";
    }
}
