/*
 * LicenseStore holds the raw settings, select parses and vets the codes, and LicenseCode carries
 * the outcome. Every read of the licence also calls Product.setFeatures, so any call to
 * getStoredLicenseCode keeps the edition current. Installing goes through setLicenseCodes, which
 * trial requests reuse with the trial company key, or through setNewFreeLicenseCode.
 * checkLicenseForUserLogin enforces seats at each log-in: through the shared active-user counter
 * for floating licences, or through the users table for fixed ones. Refusals come back as message
 * strings rather than exceptions.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.license.LicenseProduct;
import com.welvitro.license.SignedLicense;
import com.welvitro.license.TrialLicenseRequest;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Installs, reads and enforces the server's licence.
 * <p>
 * The free edition needs no code: {@link #setNewFreeLicenseCode} stores it. Every other licence is
 * a list of licence codes; the one in force is the first whose signature verifies, that names
 * this server's Node ID and the company key, and that has not expired. Reading the licence also
 * sets the edition in force ({@link Product#getFeatures()}); without a licence in force that is
 * the free edition.
 */
public final class LicenseManager {
    private static final Log LOG = LogFactory.getLog("com.welvitro.ccollab.license");

    private LicenseManager() {
    }

    /** The licence in force, null when none is stored or the stored one is invalid or expired. */
    public static LicenseCode getStoredLicenseCode(Engine engine) {
        LicenseCode code = readStoredLicense(engine);
        if (code != null && code.isExpired(new Date())) {
            code = null;
        }
        // With no licence in force the server falls back to the free edition's features, not to
        // none.
        Product.setFeatures(code == null ? FeatureSetFree.SINGLETON : code.getProductFeatures());
        return code;
    }

    /**
     * The stored licence, expired or not, read while the data model may still be that of an
     * earlier version (before an upgrade).
     *
     * @throws DataModelException when no valid licence is stored
     */
    public static LicenseCode getStoredLicenseCodeBootstrapped(Engine engine) {
        LicenseCode code = readStoredLicense(engine);
        if (code == null) {
            throw new DataModelException("No valid license is stored.", null);
        }
        return code;
    }

    private static LicenseCode readStoredLicense(Engine engine) {
        String licenseList = LicenseStore.getLicenseList(engine);
        // The free licence has no code list. A blank list with the free product token stands for
        // it; a blank list with any other token means no licence at all.
        if (StringUtils.isBlank(licenseList)) {
            return LicenseProduct.FREE_FIXED.getProductToken().equals(LicenseStore.getProductToken(engine))
                    ? LicenseCode.free() : null;
        }
        // The stored company key and the current Node ID must match the codes as they did at
        // install time. Regenerating the Node ID makes the stored codes fail here.
        Selection selection = select(licenseList, LicenseStore.getCompanyKey(engine), LicenseStore.getNodeId(engine));
        return selection.code;
    }

    /**
     * Verifies the codes and, when one of them is good for this server, stores them with the
     * company key.
     *
     * @param companyKey the company key, "trial" for trial codes
     * @param licenseCodes one or more codes, separated by white space or commas
     * @return null when stored, else why not
     */
    public static String setLicenseCodes(Engine engine, String companyKey, String licenseCodes) {
        if (StringUtils.isBlank(licenseCodes)) {
            return "No license code was entered.";
        }
        Selection selection = select(licenseCodes, companyKey, LicenseStore.getNodeId(engine));
        if (selection.code == null) {
            LOG.info("License codes refused: " + selection.error);
            return selection.error;
        }
        // select can return an expired code when none of the codes given is unexpired. Such a list
        // is refused here, and nothing is stored.
        if (selection.code.isExpired(new Date())) {
            return "The license expired on " + String.format("%tF", selection.code.getExpirationDate()) + ".";
        }
        // The whole trimmed list is kept, not just the selected code, and it is selected again on
        // every read. A later code can therefore take over once an earlier one expires.
        LicenseStore.store(engine, companyKey, licenseCodes.trim(), selection.code.getProductToken());
        Product.setFeatures(selection.code.getProductFeatures());
        LOG.info("License stored: " + selection.code.getProductFeatures().getName() + " for company key " + companyKey);
        return null;
    }

    /** Stores the free edition's licence, which needs no code. */
    public static void setNewFreeLicenseCode(Engine engine, LicenseProduct product) {
        if (product != LicenseProduct.FREE_FIXED) {
            throw new IllegalArgumentException(product + " is not a free product");
        }
        // The null list removes any stored codes; readStoredLicense then recognises the free
        // licence by its product token.
        LicenseStore.store(engine, LicenseCode.FREE_COMPANY_KEY, null, product.getProductToken());
        Product.setFeatures(FeatureSetFree.SINGLETON);
        LOG.info("Free license stored");
    }

    /**
     * Asks the licence server for a trial code for the product and stores it.
     *
     * @return null when a trial licence was stored, else why not
     */
    public static String setNewTrialLicenseCode(Engine engine, LicenseProduct product) {
        String code;
        try {
            // A failed request comes back as its message, not as an exception.
            code = TrialLicenseRequest.request(product, LicenseStore.getNodeId(engine), Product.current.getProductBuild());
        } catch (IOException e) {
            return e.getMessage();
        }
        // The returned code is vetted and stored like any typed code, under the trial company key.
        return setLicenseCodes(engine, LicenseCode.TRIAL_COMPANY_KEY, code);
    }

    /**
     * Gives the user a seat of the licence for a log-in or activity through the source.
     *
     * @return null when the user may go on, else why not
     */
    public static String checkLicenseForUserLogin(User user, String source) {
        Engine engine = user.getEngine();
        LicenseCode code = getStoredLicenseCode(engine);
        if (code == null) {
            return "This server has no valid license. Ask your administrator to install one.";
        }
        ActiveUserCounterSingleton counter = ActiveUserCounterSingleton.getInstance();
        // Floating licence: the counter decides, with the seat count as the third argument. A
        // false answer refuses the log-in.
        if (code.getNumFloatingUsers() > 0) {
            if (!counter.acquire(user, source, code.getNumFloatingUsers())) {
                LOG.info("No floating seat for " + user.getLogin() + " (" + source + ")");
                return "All " + code.getNumFloatingUsers() + " floating seats of the license are in use."
                        + " Try again when another user has logged out.";
            }
            return null;
        }
        // Fixed licence: the seats are the active users with a recorded login. A user already
        // among them always gets in; a newcomer gets in only while fewer users than the licensed
        // number hold seats. For example, with 5 seats and 5 holders, a sixth user is refused.
        Integer[] holders = LicenseCode.getFixedSeatsInUse(engine);
        boolean holdsSeat = false;
        for (Integer id : holders) {
            holdsSeat |= id.equals(user.getId());
        }
        if (!holdsSeat && holders.length >= code.getNumFixedUsers()) {
            LOG.info("No fixed seat for " + user.getLogin() + " (" + source + ")");
            return "All " + code.getNumFixedUsers() + " fixed seats of the license are taken."
                    + " Ask your administrator to deactivate a user who no longer needs one.";
        }
        // The seat count was checked above, so -1 goes where the floating branch passes its seat
        // count, and the result is ignored.
        counter.acquire(user, source, -1);
        return null;
    }

    private static Selection select(String licenseCodes, String companyKey, String nodeId) {
        Selection selection = new Selection();
        // Codes may be separated by any run of white space and commas, e.g. "A, B\nC" gives three
        // codes.
        for (String text : licenseCodes.trim().split("[\\s,]+")) {
            SignedLicense license;
            try {
                license = SignedLicense.parse(text);
            } catch (IllegalArgumentException e) {
                selection.refuse(e.getMessage());
                continue;
            }
            // Node ID and company key are compared without regard to case. Each rejected code
            // records a reason, but only the first one is kept.
            if (!license.getNodeId().equalsIgnoreCase(nodeId)) {
                selection.refuse("The license code is for Node ID " + license.getNodeId() + ", not this server's (" + nodeId + ").");
            } else if (!license.getCompanyKey().equalsIgnoreCase(StringUtils.trimToEmpty(companyKey))) {
                selection.refuse("The license code does not belong to company key " + companyKey + ".");
            } else if (LicenseCode.featuresOf(license.getProductToken()) == null) {
                selection.refuse("The license code is for an unknown product (" + license.getProductToken() + ").");
            } else {
                LicenseCode code = LicenseCode.of(license);
                // Keeps the first acceptable code and replaces it only when it has expired and the
                // new one has not. For example, with codes A (expired), B and C (both valid), B is
                // selected.
                if (selection.code == null || (selection.code.isExpired(new Date()) && !code.isExpired(new Date()))) {
                    selection.code = code;
                }
            }
        }
        return selection;
    }

    /** The code in force among several, or the first reason none is. */
    private static final class Selection {
        private LicenseCode code;
        private String error;

        /**
         * Only the first refusal is kept; callers read error only when no code was selected.
         */
        private void refuse(String reason) {
            if (error == null) {
                error = reason;
            }
        }
    }
}
