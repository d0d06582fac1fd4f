package com.welvitro.ccollab.datamodel;

import java.util.Collection;
import java.util.List;

/**
 * What one edition of the product offers. The edition in force is {@link Product#getFeatures()}.
 */
public interface IFeatures {
    /** The public URL of the server can be changed. */
    boolean canChangePublicUrl();

    /** Licence codes can be entered on the Licensing page. */
    boolean canConfigureLicensing();

    /** The mail server can be configured. */
    boolean canConfigureSmtpServer();

    /** The create-user form on the log-in page can be turned off. */
    boolean canDisablePublicCreateUserForm();

    /** Who may mark defects fixed can be restricted. */
    boolean canRestrictAccessToFixDefect();

    /** Access to review content can be restricted (groups, participants, SCM permissions). */
    boolean canRestrictAccessToReviewContent();

    /** Access to the system dump can be restricted. */
    boolean canRestrictAccessToSystemDump();

    /** Uploading to reviews can be restricted. */
    boolean canRestrictUploadToReviewContent();

    /** Review metrics are collected and shown. */
    boolean collectsMetrics();

    /** Most checklist custom fields, -1 for no limit. */
    int getChecklistCustomFieldLimit();

    /** Note shown under the log-in field of the create-user form; empty for none. */
    String getCreateUserSubtext();

    /** Most defect custom fields, -1 for no limit. */
    int getDefectCustomFieldLimit();

    /** Path of the favicon, relative to the web application. */
    String getFavoritesIconPath();

    /** HTML shown under the admin menu; null for none. */
    String getHtmlUnderAdminWizardSidebar();

    /** Full name of the edition, e.g. "Collaborator Enterprise". */
    String getName();

    /** Most participant custom fields, -1 for no limit. */
    int getParticipantCustomFieldLimit();

    /** Product part of the name. */
    String getPrimaryName();

    /** Most review custom fields, -1 for no limit. */
    int getReviewCustomFieldLimit();

    /** Edition part of the name. */
    String getSecondaryName();

    /** Names of the databases the edition runs on ({@code DatabaseManager.DatabaseType.getDbName()}). */
    List<String> getSupportedDatabaseTokens();

    /** Tokens of the SCM systems the edition works with. */
    Collection<String> getSupportedScmTokens();

    /** Short token of the edition: free, professional, enterprise. */
    String getToken();

    /** The edition comes with vendor support. */
    boolean receivesSupport();

    /** URLs can be attached to reviews. */
    boolean supportsAttachUrl();

    /** Checklists. */
    boolean supportsChecklists();

    /** A company logo can be shown. */
    boolean supportsCompanyLogo();

    /** Notification templates can be customized. */
    boolean supportsCustomizableNotifications();

    /** Defect custom fields. */
    boolean supportsDefectCustomFields();

    /** Documents can be compared page by page. */
    boolean supportsDocumentDiff();

    /** Documents (PDF, Office) can be reviewed. */
    boolean supportsDocumentReview();

    /** Electronic signatures. */
    boolean supportsElectronicSignatures();

    /** Users can be authenticated by LDAP/AD. */
    boolean supportsExternalAuthentication();

    /** Automatic links to outside systems. */
    boolean supportsExternalLinks();

    /** Review files can be archived. */
    boolean supportsFileArchiving();

    /** Groups. */
    boolean supportsGroups();

    /** Images can be reviewed. */
    boolean supportsImageReview();

    /** The help links lead into the manual. */
    boolean supportsInProductManual();

    /** More than one review template. */
    boolean supportsMultipleWorkflows();

    /** Participant custom fields. */
    boolean supportsParticipantCustomFields();

    /** Reports. */
    boolean supportsReports();

    /** Review custom fields. */
    boolean supportsReviewCustomFields();

    /** Review deadlines. */
    boolean supportsReviewDeadlines();

    /** Single sign-on. */
    boolean supportsSSO();

    /** Server-side triggers. */
    boolean supportsServerSideTriggers();

    /** Notifications about stalled reviews. */
    boolean supportsStalledReviewNotifications();

    /** A message shown to every user. */
    boolean supportsSystemWideMessage();

    /** Web UI themes. */
    boolean supportsWebUIThemes();
}
