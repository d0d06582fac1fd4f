/*
 * Describes the full edition as an IFeatures. Every can- and supports- method returns true, every
 * custom field limit is -1, and the database and SCM lists hold all known tokens. The
 * professional, free and demo editions extend this class and override only what they take away, so
 * a flag added here is on in all of them unless a subclass overrides it. Names are built from
 * getPrimaryName, taken from the current product, and getSecondaryName, which each subclass
 * overrides.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.Product;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The enterprise edition: all supported authentication and databases, teams throughout the
 * enterprise, full support. Every feature is on and nothing is limited; the other editions take
 * features away from this one.
 */
public class FeatureSetEnterprise implements IFeatures {
    /**
     * The shared instance; editions hold no state, so one instance serves every caller.
     */
    public static final FeatureSetEnterprise SINGLETON = new FeatureSetEnterprise();

    /** Tokens of the SCM systems the server side knows. */
    static final List<String> ALL_SCM_TOKENS = Collections.unmodifiableList(
            Arrays.asList("none", "perforce", "subversion", "git", "clearcase", "rtc"));

    /**
     * Protected, so that subclasses can extend this class while outside code uses SINGLETON.
     */
    protected FeatureSetEnterprise() {
    }

    @Override
    public String getToken() {
        // The token that names this edition; each subclass overrides it with its own.
        return "enterprise";
    }

    @Override
    public String getPrimaryName() {
        // No subclass overrides this, so every edition shows the same product name and only the
        // secondary name differs.
        return Product.current.getProductName();
    }

    @Override
    public String getSecondaryName() {
        return "Enterprise";
    }

    @Override
    public String getName() {
        // Joins the two names with a space; for the free edition this gives the product name
        // followed by " Community".
        return getPrimaryName() + " " + getSecondaryName();
    }

    @Override
    public List<String> getSupportedDatabaseTokens() {
        // A new unmodifiable list is built on each call, in this order: DB_HYPERSONIC, then MySQL,
        // SQL Server and Oracle.
        return Collections.unmodifiableList(Arrays.asList(DatabaseManager.DB_HYPERSONIC.getDbName(),
                DatabaseManager.DB_MYSQL.getDbName(), DatabaseManager.DB_SQLSERVER.getDbName(),
                DatabaseManager.DB_ORACLE.getDbName()));
    }

    @Override
    public Collection<String> getSupportedScmTokens() {
        // The shared list is unmodifiable, so no caller can change what every edition reports.
        return ALL_SCM_TOKENS;
    }

    @Override
    public String getFavoritesIconPath() {
        return "favicon.ico";
    }

    @Override
    public String getCreateUserSubtext() {
        // An empty subtext adds no team-size note; the free edition returns a sentence here
        // instead.
        return "";
    }

    @Override
    public String getHtmlUnderAdminWizardSidebar() {
        // null means no extra HTML under the admin wizard sidebar; the free edition adds a note
        // with a link.
        return null;
    }

    @Override
    public int getReviewCustomFieldLimit() {
        // -1 stands for no limit here and in the three limits below; the free edition returns 3,
        // or 0 for participant fields.
        return -1;
    }

    @Override
    public int getDefectCustomFieldLimit() {
        return -1;
    }

    @Override
    public int getParticipantCustomFieldLimit() {
        return -1;
    }

    @Override
    public int getChecklistCustomFieldLimit() {
        return -1;
    }

    /**
     * From here on every capability method answers true. An edition turns a feature off by
     * overriding its method to return false, as FeatureSetFree, FeatureSetProfessional and
     * FeatureSetDemoServer do.
     */
    @Override
    public boolean canChangePublicUrl() {
        return true;
    }

    @Override
    public boolean canConfigureLicensing() {
        return true;
    }

    @Override
    public boolean canConfigureSmtpServer() {
        return true;
    }

    @Override
    public boolean canDisablePublicCreateUserForm() {
        return true;
    }

    @Override
    public boolean canRestrictAccessToFixDefect() {
        return true;
    }

    @Override
    public boolean canRestrictAccessToReviewContent() {
        return true;
    }

    @Override
    public boolean canRestrictAccessToSystemDump() {
        return true;
    }

    @Override
    public boolean canRestrictUploadToReviewContent() {
        return true;
    }

    @Override
    public boolean collectsMetrics() {
        return true;
    }

    @Override
    public boolean receivesSupport() {
        return true;
    }

    @Override
    public boolean supportsAttachUrl() {
        return true;
    }

    @Override
    public boolean supportsChecklists() {
        return true;
    }

    @Override
    public boolean supportsCompanyLogo() {
        return true;
    }

    @Override
    public boolean supportsCustomizableNotifications() {
        return true;
    }

    @Override
    public boolean supportsDefectCustomFields() {
        return true;
    }

    @Override
    public boolean supportsDocumentDiff() {
        return true;
    }

    @Override
    public boolean supportsDocumentReview() {
        return true;
    }

    @Override
    public boolean supportsElectronicSignatures() {
        return true;
    }

    @Override
    public boolean supportsExternalAuthentication() {
        return true;
    }

    @Override
    public boolean supportsExternalLinks() {
        return true;
    }

    @Override
    public boolean supportsFileArchiving() {
        return true;
    }

    @Override
    public boolean supportsGroups() {
        return true;
    }

    @Override
    public boolean supportsImageReview() {
        return true;
    }

    @Override
    public boolean supportsInProductManual() {
        return true;
    }

    @Override
    public boolean supportsMultipleWorkflows() {
        return true;
    }

    @Override
    public boolean supportsParticipantCustomFields() {
        return true;
    }

    @Override
    public boolean supportsReports() {
        return true;
    }

    @Override
    public boolean supportsReviewCustomFields() {
        return true;
    }

    @Override
    public boolean supportsReviewDeadlines() {
        return true;
    }

    @Override
    public boolean supportsSSO() {
        return true;
    }

    @Override
    public boolean supportsServerSideTriggers() {
        return true;
    }

    @Override
    public boolean supportsStalledReviewNotifications() {
        return true;
    }

    @Override
    public boolean supportsSystemWideMessage() {
        return true;
    }

    @Override
    public boolean supportsWebUIThemes() {
        return true;
    }
}
