/*
 * Takes the professional edition and turns most features off. It allows only DB_HYPERSONIC and
 * three review, defect and checklist custom fields, with none for participants, and it drops the
 * access restrictions and support. Its texts tell users the team size and point admins to the
 * product page for the other editions. Flags it doesn't override, such as checklists, reports,
 * review deadlines and metrics, stay on from FeatureSetEnterprise, and single sign-on stays off
 * because it extends FeatureSetProfessional.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.Product;

import java.util.Collections;
import java.util.List;

/**
 * The free ("Community") edition: integrated authentication and the embedded database, teams of
 * {@link #MAX_USERS} or fewer, community support, no licence code. It keeps code review with
 * checklists, a few custom fields and the review detail reports; documents, images, groups,
 * access restrictions, workflows and the other enterprise features are left out.
 */
public class FeatureSetFree extends FeatureSetProfessional {
    /**
     * Made after MAX_USERS and CUSTOM_FIELD_LIMIT are set only in the sense that they are
     * compile-time constants; the instance reads them at call time.
     */
    public static final FeatureSetFree SINGLETON = new FeatureSetFree();

    /** The team size of the free edition: its licence has this many fixed seats. */
    public static final int MAX_USERS = 10;

    /**
     * One value for the review, defect and checklist limits, so changing it moves all three
     * together.
     */
    private static final int CUSTOM_FIELD_LIMIT = 3;

    protected FeatureSetFree() {
    }

    @Override
    public String getToken() {
        return "free";
    }

    @Override
    public String getSecondaryName() {
        return "Community";
    }

    @Override
    public List<String> getSupportedDatabaseTokens() {
        // A one-element immutable list, so the database set-up can offer only this database.
        return Collections.singletonList(DatabaseManager.DB_HYPERSONIC.getDbName());
    }

    @Override
    public String getCreateUserSubtext() {
        // Gives, for instance, the product name followed by " Community supports teams of 10 or
        // fewer."
        return getName() + " supports teams of " + MAX_USERS + " or fewer.";
    }

    @Override
    public String getHtmlUnderAdminWizardSidebar() {
        // HTML for the sidebar, built by concatenation; the link target is the current product's
        // URL.
        return "This server runs " + getName() + ". Documents, images, groups, single sign-on and the other"
                + " editions' features are described <a href=\"" + Product.current.getProductUrl() + "\">here</a>.";
    }

    @Override
    public int getReviewCustomFieldLimit() {
        return CUSTOM_FIELD_LIMIT;
    }

    @Override
    public int getDefectCustomFieldLimit() {
        return CUSTOM_FIELD_LIMIT;
    }

    @Override
    public int getParticipantCustomFieldLimit() {
        // Zero rather than -1: no participant custom fields at all, in line with
        // supportsParticipantCustomFields returning false.
        return 0;
    }

    @Override
    public int getChecklistCustomFieldLimit() {
        return CUSTOM_FIELD_LIMIT;
    }

    @Override
    public boolean canRestrictAccessToFixDefect() {
        return false;
    }

    @Override
    public boolean canRestrictAccessToReviewContent() {
        return false;
    }

    @Override
    public boolean canRestrictUploadToReviewContent() {
        return false;
    }

    @Override
    public boolean receivesSupport() {
        // Community support only, unlike the enterprise and team editions.
        return false;
    }

    @Override
    public boolean supportsCompanyLogo() {
        return false;
    }

    @Override
    public boolean supportsCustomizableNotifications() {
        return false;
    }

    @Override
    public boolean supportsDocumentDiff() {
        return false;
    }

    @Override
    public boolean supportsDocumentReview() {
        return false;
    }

    @Override
    public boolean supportsElectronicSignatures() {
        return false;
    }

    @Override
    public boolean supportsExternalAuthentication() {
        return false;
    }

    @Override
    public boolean supportsExternalLinks() {
        return false;
    }

    @Override
    public boolean supportsFileArchiving() {
        return false;
    }

    @Override
    public boolean supportsGroups() {
        return false;
    }

    @Override
    public boolean supportsImageReview() {
        return false;
    }

    @Override
    public boolean supportsInProductManual() {
        return false;
    }

    @Override
    public boolean supportsMultipleWorkflows() {
        return false;
    }

    @Override
    public boolean supportsParticipantCustomFields() {
        return false;
    }

    @Override
    public boolean supportsServerSideTriggers() {
        return false;
    }

    @Override
    public boolean supportsStalledReviewNotifications() {
        return false;
    }

    @Override
    public boolean supportsSystemWideMessage() {
        return false;
    }

    @Override
    public boolean supportsWebUIThemes() {
        return false;
    }
}
