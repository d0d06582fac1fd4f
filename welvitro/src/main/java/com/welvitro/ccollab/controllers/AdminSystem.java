/*
 * Builds and saves the System page of site administration. doInit creates one TabControl and fills
 * it with one form per settings area, seeding each input from the engine's SystemGlobals, and
 * keeps the inputs in instance fields. doAdminPageLoad then finds the submitted tab, matches its
 * token to one branch, copies that tab's values back into SystemGlobals and calls
 * engine.saveAll(). Inputs for unsupported product features are never created, so the save
 * branches test them for null or repeat the same feature check. print reopens the just-saved tab,
 * and static helpers check URLs, certificates, fun fact text and custom labels.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.FunFact;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemesManager;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.LogoImageSelector;
import com.welvitro.ccollab.rpc.ImageServiceServlet;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.extjs.tab.AbstractTab;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IInputValidator;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputMultiSelect;
import com.welvitro.html.form.InputRegex;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.html.form.InputUrl;
import com.welvitro.util.FilePatternList;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.URIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Site administration features.
 */
@SuppressWarnings("serial")
public class AdminSystem extends AbstractAdminWizardPage
{
    /**
     * Read only by createWebUIThemeComboBox, the first as the select's title and the second as its
     * help text. Changing them alters only what the administrator reads. The stored theme key is
     * not affected.
     */
    private static final String WEBIU_THEME_COMBOBOX_LABEL                       = "Select default WebUI theme";
    private static final String WEBIU_THEME_COMBOBOX_DESCRIPTION                       = "Specifies the default theme of WebUI. Individual users may select their own WebUI theme via User Preferences.";

    /**
     * Help text for the dashboard links. Each line of the text area is saved as one link entry.
     */
    private static final String EXTRA_DASHBOARD_LINKS_DESCRIPTION = "Please follow the format: LinkTitle - link\n";
    /**
     * Passed to setWidth on the multi-line areas: the four file pattern lists, the system message,
     * the dashboard links, the fun facts and the reject reasons. The single-line text fields on
     * these tabs use a literal 60 instead, so changing this constant leaves them alone.
     */
    private static final int STANDARD_TEXT_AREA_WIDTH = 65;
    /**
     * Created only when Product.getFeatures().canChangePublicUrl() holds. Otherwise it stays null
     * and the Settings save branch skips setUrlExternal, keeping whatever URL createSettingsTab
     * may have filled in during init.
     */
    private InputUrl externalUrl;
    /**
     * Null unless supportsSystemWideMessage() holds. When present it takes at most
     * MAX_SYSTEM_WIDE_MESSAGE_LENGTH characters, and its value is stored as one string rather than
     * split into lines.
     */
    private InputTextArea systemWideMessageText;
    /**
     * Always created by createSettingsTab. It shows the stored links joined with '\n', and the
     * Settings save branch splits the text again with Strings.breakIntoLines, so each line becomes
     * one stored entry. Two links typed on one line stay a single entry.
     */
    private InputTextArea extraDashboardLinks;
    
    /**
     * The fun fact pair is saved together on the Settings tab. The flag goes to
     * setFunFactsAutoEnabled, and the text area, one fact per line, goes through
     * setCustomFunFactsAsTextBlob after getValidationErrorForFunFactsTextBlob has accepted it.
     */
    private InputBoolean funFactsAutoEnabled;
    private InputTextArea funFactsText;
    
    /**
     * Display tab text fields. company requires at least two characters, while userLoginPromptText
     * accepts 0 to 255, so an empty login prompt is allowed.
     */
    private InputText company;
    private InputText userLoginPromptText;
    /**
     * Null when canDisablePublicCreateUserForm() is false. Under external authentication it is
     * forced to Hide, made read-only and optional, which is why the save branch also tests
     * getValueBoolean() for null.
     */
    private InputBoolean createUserOnLogin;
    /**
     * The three integer inputs are always created on the Display tab, so the save branch reads
     * them without null checks, each with its own fallback.
     */
    private InputInteger defaultTabWidth;
    private InputInteger refreshInterval;
    private InputInteger minAbbrevLength;
    /**
     * The defect labels are always created and checked by CustomLabelInputValidator. The group
     * labels after them exist only when supportsGroups() holds, and each of the four is
     * null-checked before saving.
     */
    private InputText defectLabelSingular;
    private InputText defectsLabelPlural;
    private InputText groupLabelSingular;
    private InputText groupsLabelPlural;
    /**
     * Both are stored as "N"/"Y" booleans and written on every Display save without a guard.
     */
    private InputBoolean compactView;
    private InputBoolean allowMovingComments;
    
    /**
     * Both selectors exist only under supportsCompanyLogo(). Each carries its own show flag and
     * uploaded image. The Display save writes the two flags first and then each image to its own
     * ImageServiceServlet path.
     */
    private LogoImageSelector companyLoginLogoSelector;
    private LogoImageSelector companyHomeLogoSelector;
    /**
     * Null unless supportsWebUIThemes() holds. Its items are DropDownItem(key, title), so
     * getValue() on save yields a theme key that goes straight to setDefaultThemeKey.
     */
    private InputSelect<DropDownItem> webUIThemeComboBox;
    /**
     * These five Display booleans are always created and are written on each Display save, with no
     * null checks.
     */
    private InputBoolean showUsageLicenseListWhenAccessDenied;
    private InputBoolean showActiveUsersList;
    private InputBoolean enableMarkdownComments;
    private InputBoolean enableMissedFontWarnings;
    private InputBoolean enableEditableComments;

    /**
     * Lives on the Settings tab. The save branch only stores the flag, and the field's help text
     * says a server restart is needed before it applies.
     */
    private InputBoolean sendingUsageStatistics;
    
    /**
     * Null unless canRestrictAccessToSystemDump() holds. The Access Restrictions save then leaves
     * the stored value untouched.
     */
    private InputBoolean showSystemDumpToUsers;
    /**
     * The two subscription selects are always created. On save, the subscriptions access is stored
     * before the mandatory-subscription check, while the mode is stored only after it passes that
     * check.
     */
    private InputSelect<SystemGlobals.SubscriptionsAccess> inputSubscriptionsAccess;
    private InputSelect<SystemGlobals.SubscriptionsMode> inputSubscriptionsMode;
    /**
     * Review Process selects built from every HideFilesAllowedRole and HideFilesAllowedPhase
     * value, each requiring a value. They sit next to hidedFilesChangesPolicy, which decides what
     * happens when a hidden file changes.
     */
    private InputSelect<SystemGlobals.HideFilesAllowedRole> inputHideFilesAllowedRole;
    private InputSelect<SystemGlobals.HideFilesAllowedPhase> inputHideFilesAllowedPhase;
    private InputBoolean hidedFilesChangesPolicy;
    /**
     * Subscription role permissions. All three defaults come from one SubscriptionRolePermissions
     * read, and all three are written back in one setSubscriptionRolePermissions call.
     */
    private InputBoolean enableSubsModerator;
    private InputBoolean enableSubsReviewer;
    private InputBoolean enableSubsObserver;
    /**
     * Null unless canRestrictAccessToFixDefect() holds. Yes limits marking a defect fixed to its
     * creator and administrators.
     */
    private InputBoolean restrictFixDefect;
    /**
     * Null unless canRestrictAccessToReviewContent() holds. Its value also feeds the
     * mandatory-subscription check, where a missing select counts as no restriction.
     */
    private InputSelect<ReviewAccess> restrictReviewAccess;
    private InputBoolean allowCreateReviews;
    private InputBoolean restrictReviewUpload;
    /**
     * The email invite flag and regex are always created and are both stored on every Access
     * Restrictions save. The regex is written from getValue() whether or not invites are enabled.
     */
    private InputBoolean emailInviteEnabled;
    private InputRegex emailInviteRegex;
    private InputBoolean restrictWebDebug;
    /**
     * Null unless supportsReports(). The save branch repeats that feature check rather than
     * testing this field for null.
     */
    private InputSelect<SystemGlobals.UserAccess> showReportsAccess;
    /**
     * Offers every ReviewArchiveAccess value. allowToArchiveReviewInAnyPhase widens archiving from
     * completed, cancelled or rejected reviews to reviews in any phase.
     */
    private InputSelect<SystemGlobals.ReviewArchiveAccess> restrictReviewArchiveAccess;
    private InputBoolean allowToArchiveReviewInAnyPhase;
    private InputBoolean allowDuplicateGroupName;
    private InputBoolean allowEditDisplayName;
    
    /**
     * Review Process booleans that are created unconditionally and read with getValueBoolean() on
     * save.
     */
    private InputBoolean allowSysadminReviews;
    private InputBoolean allowMarkAllRead;
    private InputBoolean allowReviewEditAfterComplete;
    private InputBoolean createReviewCommitActionItem;
    private InputBoolean allowReopenReviews;
    private InputBoolean allowDeleteReviews;
    private InputBoolean allowRejectReviews;
    /**
     * Null unless supportsReviewDeadlines(). It accepts 0 to 365 days. Zero means users are not
     * prompted for a deadline, and 0 is also the save fallback when no integer can be read.
     */
    private InputInteger reviewDeadlineDefault;
    /**
     * Null unless collectsMetrics(). Its value is stored through setCollectMetrics. Per its help
     * text, metrics are still collected when it is off and are only hidden from users.
     */
    private InputBoolean showMetrics;
    /**
     * One charset name per line, at most 1024 characters in all. The validator lists every
     * unsupported name, and the save branch splits the accepted text into lines for
     * setDiffCharsets.
     */
    private InputTextArea diffCharsets;
    /**
     * The description is a single line of 0 to 255 characters. The reasons area holds up to 16384
     * characters and is stored one reason per line.
     */
    private InputText reviewRejectReasonDescription;
    private InputTextArea reviewRejectReasons;
    /**
     * Both are created unconditionally and written on every Review Process save.
     */
    private InputBoolean enableUserFileActivityLog;
    private InputBoolean movePullRequestReviewToInspection;
    
    /**
     * The four e-signature inputs exist only when supportsElectronicSignatures() holds. On save,
     * the status and the roles are written only when they differ from the stored values, and
     * either change sets refreshViews.
     */
    private InputSelect<SystemGlobals.ESigEnableStatus> eSigsInputEnableStatus;
    private InputMultiSelect<SystemGlobals.ESigRole> eSigsInputSelectRoles;
    private InputText eSigsInputSignPrompt;
    private InputText eSigsInputDeclinePrompt;
    
    /**
     * The only input on the Bug-Tracking Integration tab, up to 255 characters. Its help text
     * offers BUGSUBJECT as a token for the initial bug subject line.
     */
    private InputUrl createBugUrl;
    /**
     * Link to the client installers, up to 255 characters, saved through setClientInstallerLink on
     * the External Clients tab.
     */
    private InputUrl clientInstallerUrl;
    /**
     * Bounded by Product.current.getMinimumJavaClientBuild() and getProductBuild(). Example: with
     * a minimum of 100 and a product build of 120, a stored 90 is raised to 100 in
     * createSettingsTab, and the field then accepts 100 to 120.
     */
    private InputInteger minJavaClientBuild;
    /**
     * Holds hours while SystemGlobals keeps seconds. The conversion happens once in
     * createExternalClientsTab and once in the External Clients save branch.
     */
    private InputInteger loginTicketTtlHours;

    /**
     * Both cookie flags take their defaults from SystemGlobals and are written from
     * getValueBoolean() on every External Clients save.
     */
    private InputBoolean clearCookiesOnSessionTermination;
    private InputBoolean secureAuthentictionCookies;

    /**
     * Each holds a comma-separated pattern list of up to 8192 characters. Each is checked with
     * FilePatternList.validateList and stored as the raw text.
     */
    private InputTextArea binaryFilePatterns;
    private InputTextArea restrictedFilePatterns;
    private InputTextArea imageFilePatterns;
    private InputTextArea textFilePatterns;

    /**
     * Index of the tab to open on the next print. It is set when a tab is submitted and reset to 0
     * once printed.
     */
    private int activeTabIndex = 0;
    
    /**
     * Built in doInit. The tab order there fixes each tab's position in getTabs(), which
     * doAdminPageLoad counts into activeTabIndex and print hands to setActiveTabIndex.
     */
    private TabControl systemTabControl;
    /**
     * The lower bound, in seconds, for the chat refresh input. Its upper bound is 600.
     */
    private static final int MINIMUM_ALLOWABLE_CHAT_REFRESH_RATE = 5;
    /**
     * Maximum length, in characters, of the system-wide message.
     */
    private static final int MAX_SYSTEM_WIDE_MESSAGE_LENGTH = 4096;
    /**
     * Row count for most text areas. The dashboard links and fun facts use twice this, 6 rows,
     * while diffCharsets and the reject reasons set 5 and 6 directly.
     */
    private static final int DEFAULT_TEXT_NUM_ROWS = 3;
    
    /**
     * Matched with equalsIgnoreCase against the submitted tab's token in doAdminPageLoad. Tokens
     * must differ even ignoring case, or a submission would reach the wrong save branch.
     */
    private static final String SETTINGS_TOKEN                   = "settings";
    /**
     * Each token is given to exactly one SettingsFormTab and compared ignoring case in
     * doAdminPageLoad. A submitted token that matches no branch writes nothing but still reaches
     * engine.saveAll().
     */
    private static final String DISPLAY_TOKEN                    = "display";
    private static final String ACCESS_RESTRICT_TOKEN            = "AccessRestrictions";
    private static final String REVIEW_PROCESS_TOKEN             = "reviewProcess";
    private static final String ELECTRONIC_SIGNATURE_TOKEN       = "electronicSignature";
    private static final String BUG_TRACK_INTEGRATION_TOKEN      = "bugTrackIntegration";
    private static final String EXTERNAL_CLIENTS_TOKEN           = "externalClients";
    private static final String FILE_TYPES_TOKEN                 = "fileTypes";
    private static final String LDAP_CONFIG_TOKEN                = "ldapConfiguration";
    
    /**
     * Created only by createLDAPSettingsTab, and only when users authenticate externally and the
     * product supports it. Otherwise they stay null and no LDAP tab exists to submit.
     */
    private InputText ldapDisplayNameMapping;
    private InputText ldapFirstNameMapping;
    private InputText ldapLastNameMapping;
    private InputText ldapPhoneMapping;
    private InputText ldapDepartmentMapping;
    private InputText ldapEmailMapping;
    private InputText ldapGroupCreationFilter;
    private InputBoolean enableLdapGroupSynchronize;
    private InputBoolean enableNewLdapGroupCreation;
    private InputBoolean enableLdapMapping;
    
    private static final String URL_CHECK_REGEX = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"; 

    public String getPageTitle()
    {
        return "System";
    }

    public IconImage getIcon()
    {
        return IconImage.GLOBAL_OPTIONS;
    }

    public String getHelpContextToken()
    {
        return "admin-general";
    }

    /**
     * Builds every tab once. doAdminPageLoad, emitPageSpecificHeaders and print all rely on the
     * fields and the systemTabControl set up here.
     */
    @Override
    public void doInit()
    {
        super.doInit();
        
        // A new TabControl is made on each call, so tabs from any earlier doInit are dropped along
        // with the old control.
        systemTabControl = new TabControl("preferences");
        
        // Tabs appear in call order, and that order also fixes the indexes stored in
        // activeTabIndex. createSettingsTab must run before createExternalClientsTab. It raises
        // the stored minimum client build that minJavaClientBuild then reads as its default.
        createSettingsTab();
        createDisplayTab();
        createAccessRestrictionsTab();
        createReviewProcessTab();
        createElectronicSignaturesTab();
        createBugTrackingIntegrationTab();
        createExternalClientsTab();
        createFileTypesTab();
        createLDAPSettingsTab();
    }

    /**
     * Builds the File Types tab with four pattern lists that share one validator and one length
     * limit.
     */
    private void createFileTypesTab()
	{
		// Each tab owns one Form, registered with addForm and then wrapped in a SettingsFormTab.
		// The form's name and Save title are set before any input is added.
		Form fileTypesForm = new Form();
		fileTypesForm.setName( "FileTypes" );
		fileTypesForm.setSubmitTitle( "Save" );

		// Restrict file type policy //

		fileTypesForm.addInput( new InputHeader( "Restricted Files" ) );
		restrictedFilePatterns = new InputTextArea();
		restrictedFilePatterns.setName( "restricted-file-patterns" );
		restrictedFilePatterns.setTitle( "Restricted file types" );
		restrictedFilePatterns.setEncodedHelpDoc(  
				"Comma-separated list of filename matching expressions used to restrict upload of file types. " +
				"Wildcard characters '*' and '?' are valid." + 
				"<br>Example: <tt>*.exe,*.bat,*.msi,*.dmg,*.sh</tt>" );
		restrictedFilePatterns.setDefaultValue( engine.getSystemGlobals().getRestrictedFilePatterns() );
		// 2 << 12 is 8192 characters. All four file pattern lists share this limit.
		restrictedFilePatterns.setMaxLength( 2 << 12 );
		restrictedFilePatterns.setWidth( STANDARD_TEXT_AREA_WIDTH );
		restrictedFilePatterns.setNumRows( DEFAULT_TEXT_NUM_ROWS );
        // Returns FilePatternList's error text for an invalid list, or null to accept. The same
        // check is used for the binary, image and text lists.
        restrictedFilePatterns.setValidator( new IInputValidator() {
            public String validate( final String input ) {
                // validateList returns an error message for a bad list and null to accept, which
                // is the IInputValidator contract every validator on this page follows.
                return FilePatternList.validateList( input );
            }
        });
		fileTypesForm.addInput( restrictedFilePatterns );

		// Binary file type policy //

		fileTypesForm.addInput( new InputHeader( "Binary Files" ) );
		binaryFilePatterns = new InputTextArea();
		binaryFilePatterns.setName( "binary-file-patterns" );
		binaryFilePatterns.setTitle( "Binary file types" );
		binaryFilePatterns.setEncodedHelpDoc(  
				"Comma-separated list of filename matching expressions used to designate binary file types. " +
				"Wildcard characters '*' and '?' are valid." + 
				"<br>Example: <tt>*.cdr,*.dwg,*.psd</tt>" );
		binaryFilePatterns.setDefaultValue( engine.getSystemGlobals().getBinaryFilePatterns() );
		binaryFilePatterns.setMaxLength( 2 << 12 );
		binaryFilePatterns.setWidth( STANDARD_TEXT_AREA_WIDTH    );
		binaryFilePatterns.setNumRows( DEFAULT_TEXT_NUM_ROWS );
        binaryFilePatterns.setValidator( new IInputValidator() {
            public String validate( final String input ) {
                return FilePatternList.validateList( input );
            }
        });
		fileTypesForm.addInput( binaryFilePatterns );

		// Image file type policy //

		fileTypesForm.addInput( new InputHeader( "Image Files" ) );
		imageFilePatterns = new InputTextArea();
		imageFilePatterns.setName( "image-file-patterns" );
		imageFilePatterns.setTitle( "Image file types" );
		imageFilePatterns.setEncodedHelpDoc(  
				"Comma-separated list of filename matching expressions used to designate image file types. " +
				"Wildcard characters '*' and '?' are valid." + 
				"<br>Example: <tt>*.gif,*.jpg,*.jpeg,*.png,*.bmp</tt>" );
		imageFilePatterns.setDefaultValue( engine.getSystemGlobals().getImageFilePatterns() );
		imageFilePatterns.setMaxLength( 2 << 12 );
		imageFilePatterns.setWidth( STANDARD_TEXT_AREA_WIDTH );
		imageFilePatterns.setNumRows( DEFAULT_TEXT_NUM_ROWS );
        imageFilePatterns.setValidator( new IInputValidator() {
            public String validate( final String input ) {
                return FilePatternList.validateList( input );
            }
        });
		fileTypesForm.addInput( imageFilePatterns );
		
		// Text file type policy //

		fileTypesForm.addInput( new InputHeader( "Text Files" ) );
		textFilePatterns = new InputTextArea();
		textFilePatterns.setName( "text-file-patterns" );
		textFilePatterns.setTitle( "Text file types" );
		textFilePatterns.setEncodedHelpDoc(  
				"Comma-separated list of filename matching expressions used to designate text file types. " +
				"Wildcard characters '*' and '?' are valid." + 
				"<br>Example: <tt>*.pot</tt>" );
		textFilePatterns.setDefaultValue( engine.getSystemGlobals().getTextFilePatterns() );
		textFilePatterns.setMaxLength( 2 << 12 );
		textFilePatterns.setWidth( STANDARD_TEXT_AREA_WIDTH );
		textFilePatterns.setNumRows( DEFAULT_TEXT_NUM_ROWS );
        textFilePatterns.setValidator( new IInputValidator() {
            public String validate( final String input ) {
                return FilePatternList.validateList( input );
            }
        });
		fileTypesForm.addInput( textFilePatterns );

		// all done with file types //

		addForm( fileTypesForm );
		// Registers the tab under FILE_TYPES_TOKEN, passing the same label for both text arguments
		// and this page as the owner. It is the last tab added when no LDAP tab is built.
		systemTabControl.addTab( new SettingsFormTab(
				FILE_TYPES_TOKEN,
				"File Types",
				"File Types",
				new Form[]{fileTypesForm},
				AdminSystem.this ) );

	}

    /**
     * Builds the External Clients tab: installer link, minimum client build, login ticket lifetime
     * and cookie options.
     */
    private void createExternalClientsTab()
    {
        Form externalClientsForm = new Form();
        externalClientsForm.setName( "ExternalClients" );
        externalClientsForm.setSubmitTitle( "Save" );

        // external clients
        externalClientsForm.addInput( new InputHeader( "External Clients" ) );

        // The field defaults to the stored installer link and accepts up to 255 characters. Its
        // help text points users at a download site or an intranet page kept by the administrator.
        clientInstallerUrl = new InputUrl();
        clientInstallerUrl.setName( "client-installer-link" );
        clientInstallerUrl.setTitle( "Client installer link" );
        clientInstallerUrl.setEncodedHelpDoc(
                "Specifies the URL where users can download client installers." +
                "<br>The main " + Product.current.getProductName() + " download site is: <tt>" + "https://support.example/downloads/collaborator/" + "</tt>" +
                "Alternativly you may specify the URL of an Intranet page maintained by the administrator." +
                "<br>" );

        clientInstallerUrl.setDefaultValue( engine.getSystemGlobals().getClientInstallerLink() );
        clientInstallerUrl.setMaxLength( 255 );
        externalClientsForm.addInput( clientInstallerUrl );

            minJavaClientBuild = new InputInteger();
            minJavaClientBuild.setName( "min-java-client-build" );
            minJavaClientBuild.setTitle( "Minimum client build" );
            minJavaClientBuild.setDefaultValue( engine.getSystemGlobals().getMinimumJavaClientBuild() );
            // The allowed range runs from the oldest compatible client build to the running
            // product build. createSettingsTab has already raised the stored value to that
            // minimum.
            minJavaClientBuild.setMinValue( Product.current.getMinimumJavaClientBuild() );
            minJavaClientBuild.setMaxValue( Product.current.getProductBuild() );
            minJavaClientBuild.setEncodedHelpDoc(
                "Minimum build number acceptable for the following clients:" +
                "<br>" +
                "- <code>ccollab</code> command-line client<br>" +
                "- <code>p4collab</code> Perforce integration client<br>" +
                "- <code>ccollabgui</code> GUI client<br>" +
                "- Eclipse plugin<br>" +
                "The oldest stable, compatible client build number is <b>" + Product.current.getMinimumJavaClientBuild() + "</b>" +
                " and the most recent build is <b>" + Product.current.getProductBuild() + "</b>." );

            externalClientsForm.addInput( minJavaClientBuild );

            int loginTicketTtlSeconds = engine.getSystemGlobals().getLoginTicketTtlSeconds();
            // The value is stored in seconds and shown in whole hours. Integer division drops the
            // remainder: 5400 seconds shows as 1 hour and is written back as 3600 when this tab is
            // saved. Zero stays zero.
            int defaultLoginTicketTtlHours = ( 0 == loginTicketTtlSeconds )
                    ? 0
                    : loginTicketTtlSeconds / 3600
                    ;

            loginTicketTtlHours = new InputInteger();
            loginTicketTtlHours.setName( "login-ticket-ttl-hours" );
            loginTicketTtlHours.setTitle( "Login ticket time-to-live" );
            loginTicketTtlHours.setDefaultValue( defaultLoginTicketTtlHours );
            loginTicketTtlHours.setMinValue( 0 );
            loginTicketTtlHours.setMaxValue( 596523 ); // keeps the value in seconds within int range
            loginTicketTtlHours.setEncodedHelpDoc(
                    "The number of hours a login ticket should remain valid." +
                            "<br>A value of '0' indicates that the ticket remains valid for 30 days." );
            loginTicketTtlHours.setUnits( "hours" );
            externalClientsForm.addInput( loginTicketTtlHours );

            //add login cookies-related configurational parameters
            clearCookiesOnSessionTermination = new InputBoolean( "N", "False", "Y", "True" );
            clearCookiesOnSessionTermination.setName( "clearCookiesOnSessionTermination" );
            clearCookiesOnSessionTermination.setTitle( "Clear login cookie on session termination" );
            clearCookiesOnSessionTermination.setEncodedHelpDoc(
                    "If enabled, login cookies will be stored in browser session and will be cleared when the browser is closed." +
                    "</br> Otherwise, login cookies will be stored in browser cache.\n" +
                    "In either cases, users will be logged out from server and license will be released after 60 minutes of " +
                    "inactivity or after pressing logout button." );
            clearCookiesOnSessionTermination.setDefaultValue( engine.getSystemGlobals().getClearCookiesOnSessionEnd() );

            externalClientsForm.addInput( clearCookiesOnSessionTermination );

            secureAuthentictionCookies = new InputBoolean( "N", "False", "Y", "True" );
            secureAuthentictionCookies.setName( "secureAuthenticationCookies" );
            secureAuthentictionCookies.setTitle( "Secure authentication cookies" );
            secureAuthentictionCookies.setEncodedHelpDoc(
                    "Specifies how to handle login cookies over HTTPS and HTTP connections." +
                    "</br>- If server uses HTTPS and the setting is enabled, cookies will be sent over HTTPS," +
                    " otherwise they will be sent over HTTP." +
                    "</br>- If server uses HTTP and the setting is enabled, cookies will be cleared when the browser is" +
                    " closed, otherwise they will be kept in browser cache." +
                    "</br>In all cases, users will be logged out from server and license will be released after 60 minutes of " +
                    "inactivity or after pressing logout button." );
            secureAuthentictionCookies.setDefaultValue( engine.getSystemGlobals().getSecureAuthenticationCookies() );

            externalClientsForm.addInput( secureAuthentictionCookies );
            
        addForm( externalClientsForm );
        // External Clients sits after Bug-Tracking, so its index is 6 when the e-signature tab
        // exists and 5 otherwise.
        systemTabControl.addTab( new SettingsFormTab(
                EXTERNAL_CLIENTS_TOKEN,
                "External Clients",
                "External Clients",
                new Form[]{externalClientsForm},
                AdminSystem.this ) );
    }

    private void createBugTrackingIntegrationTab()
    {
        // A single-input form. Its save branch writes createBugUrl with no null check, since this
        // method always creates it.
        Form bugTrackingIntegrationForm = new Form();
        bugTrackingIntegrationForm.setName("BugTrackingIntegration");
        bugTrackingIntegrationForm.setSubmitTitle("Save");

        // bug tracking integration
        bugTrackingIntegrationForm.addInput(new InputHeader("Bug-Tracking Integration"));

        createBugUrl = new InputUrl();
        createBugUrl.setName("bug_create_url");
        createBugUrl.setTitle("Create bug URL");
        createBugUrl.setEncodedHelpDoc(
                "URL to create a new bug.  Optionally use <tt>BUGSUBJECT</tt> as the initial bug subject line." +
                "<br>Example using FogBugz:<br><b>http://fogbugz.bugserver/?command=new&pg=pgEditBug&sTitle=BUGSUBJECT</b>" +
                "<br>Example using Bugzilla:<br><b>http://bugzilla.bugserver/enter_bug.cgi</b>" +
                "<br>Example using JIRA:<br><b>http://jira.bugserver/secure/CreateIssue!default.jspa</b>" );
        createBugUrl.setDefaultValue(engine.getSystemGlobals()
                .getBugCreateUrl( null ));
        createBugUrl.setMaxLength(255);
        bugTrackingIntegrationForm.addInput(createBugUrl);

        addForm(bugTrackingIntegrationForm);
        systemTabControl.addTab( new SettingsFormTab(
                BUG_TRACK_INTEGRATION_TOKEN,
                "Bug-Tracking Integration",
                "Bug-Tracking Integration",
                new Form[]{bugTrackingIntegrationForm},
                AdminSystem.this ) );
    }

    private void createElectronicSignaturesTab()
    {
        // The tab and its fields exist only when the product supports electronic signatures. The
        // save branch re-checks the same condition before touching the fields.
        if (Product.getFeatures().supportsElectronicSignatures())
        {
            Form electronicSignaturesForm = new Form();
            electronicSignaturesForm.setName( "ElectronicSignatures" );
            electronicSignaturesForm.setSubmitTitle( "Save" );
            //Title
            electronicSignaturesForm.addInput( new InputHeader( "Global Electronic Signatures Options" ) );
            //Enable Status
            eSigsInputEnableStatus = new InputSelect<SystemGlobals.ESigEnableStatus>();
            eSigsInputEnableStatus.setName( "e_sigs_enable" );
            eSigsInputEnableStatus.setTitle( "Enable electronic signatures" );
            // Every ESigEnableStatus value is offered and a value is required, so the save branch
            // can compare the chosen item against the stored status with !=.
            eSigsInputEnableStatus.addItems( SystemGlobals.ESigEnableStatus.values() );
            eSigsInputEnableStatus.setValueRequired( true );
            eSigsInputEnableStatus.setEncodedHelpDoc(
                     "Global based electronic signatures utilizes the below review roles and adds an additional sign-off process for" +
                    " <b>all</b> reviews. Users in the selected roles will be required to sign or decline the review once it is completed." +
                    "<br>Template based electronic signatures are configured in <b>Admin > Roles</b> which are associated to a review template." +
                    " This ensures that only the reviews that have selected a template with electronic signatures configured will require" +
                    " the selected roles to sign or decline the review once it is completed." );

            eSigsInputEnableStatus.setDefaultValue( engine.getSystemGlobals().getESignatureEnableStatus() );
            electronicSignaturesForm.addInput( eSigsInputEnableStatus );

            //Sign off roles
            eSigsInputSelectRoles = new InputMultiSelect<SystemGlobals.ESigRole>();
            eSigsInputSelectRoles.setName( "e_sigs_select_roles" );
            eSigsInputSelectRoles.setTitle( "Roles that are required to sign-off on reviews" );
            eSigsInputSelectRoles.setEncodedHelpDoc( "These are the roles that are required to approve or decline each review as part of the electronic signature process." );
            eSigsInputSelectRoles.addItem( SystemGlobals.ESigRole.AUTHOR );
            eSigsInputSelectRoles.addItem( SystemGlobals.ESigRole.REVIEWER );
            eSigsInputSelectRoles.addItem( SystemGlobals.ESigRole.OBSERVER );
            eSigsInputSelectRoles.addItem( SystemGlobals.ESigRole.MODERATOR );
            Set<SystemGlobals.ESigRole> roles = engine.getSystemGlobals().getESigRoles();
            eSigsInputSelectRoles.setDefaultValue( roles );
            electronicSignaturesForm.addInput( eSigsInputSelectRoles );

            //Sign prompt
            eSigsInputSignPrompt = new InputText();
            eSigsInputSignPrompt.setName( "e_sigs_sign_prompt" );
            eSigsInputSignPrompt.setTitle( "Sign review prompt" );
            eSigsInputSignPrompt.setEncodedHelpDoc( "Text to display in the Review Summary Page to prompt the user to sign the review." );
            eSigsInputSignPrompt.setDefaultValue( engine.getSystemGlobals().getESigsSignPrompt() );
            electronicSignaturesForm.addInput( eSigsInputSignPrompt );

            //Decline prompt
            eSigsInputDeclinePrompt = new InputText();
            eSigsInputDeclinePrompt.setName( "e_sigs_decline_prompt" );
            eSigsInputDeclinePrompt.setTitle( "Decline review prompt" );
            eSigsInputDeclinePrompt.setEncodedHelpDoc( "Text to display in the Review Summary Page to prompt the user to decline the review." );
            eSigsInputDeclinePrompt.setDefaultValue( engine.getSystemGlobals().getESigsDeclinePrompt() );
            electronicSignaturesForm.addInput( eSigsInputDeclinePrompt );

            addForm( electronicSignaturesForm );
            // When present this tab is index 4, which pushes Bug-Tracking, External Clients and
            // File Types one place later in getTabs().
            systemTabControl.addTab( new SettingsFormTab(
                    ELECTRONIC_SIGNATURE_TOKEN,
                    "Electronic Signatures",
                    "Electronic Signatures",
                    new Form[]{electronicSignaturesForm},
                    AdminSystem.this ) );
        }
    }
    private void createLDAPSettingsTab()
    {
        // The LDAP tab is built only when users authenticate externally and the product supports
        // it. Its save branch needs no null checks, because its token can only come from a tab
        // present in getTabs().
        if (!CollabConfig.instance.isCollaboratorAuthentication() && Product.getFeatures().supportsExternalAuthentication()){

        // Every LDAP input is created together here, so all of them are either present or all
        // null.
        Form ldapForm = new Form();
        ldapForm.setName("LDAPSettings");
        ldapForm.setSubmitTitle("Save");

        ldapForm.addInput(new InputHeader("LDAP/AD attribute mapping"));
            
        // The three LDAP booleans use "0"/"1" stored values and are each written on every LDAP
        // save.
        enableLdapMapping = new InputBoolean("0","No","1","Yes");
        enableLdapMapping.setName("enable-ldap-mapping");
        enableLdapMapping.setTitle("Enable LDAP mapping");
        enableLdapMapping.setEncodedHelpDoc("Do you want to enable LDAP mapping?");
        enableLdapMapping.setDefaultValue(engine.getSystemGlobals().isLdapMappingEnabled());
        ldapForm.addInput(enableLdapMapping);

        ldapDisplayNameMapping = new InputText();
        ldapDisplayNameMapping.setName("ldap_display_name");
        ldapDisplayNameMapping.setTitle("Display name");
        ldapDisplayNameMapping.setEncodedHelpDoc("Mapping of your LDAP/AD scheme attributes to the Display name");
        // A minimum length of 0 lets each mapping be left empty. Each mapping field in this tab
        // allows at most 255 characters.
        ldapDisplayNameMapping.setMinLength(0);
        ldapDisplayNameMapping.setMaxLength(255);
        ldapDisplayNameMapping.setDefaultValue(engine.getSystemGlobals().getLdapDisplayName());
        ldapForm.addInput(ldapDisplayNameMapping);

        ldapFirstNameMapping = new InputText();
        ldapFirstNameMapping.setName("ldap_first_name");
        ldapFirstNameMapping.setTitle("First name");
        ldapFirstNameMapping.setEncodedHelpDoc("Mapping of your LDAP/AD scheme attributes to the First name");
        ldapFirstNameMapping.setMinLength(0);
        ldapFirstNameMapping.setMaxLength(255);
        ldapFirstNameMapping.setDefaultValue(engine.getSystemGlobals().getLdapFirstName());
        ldapForm.addInput(ldapFirstNameMapping);

        ldapLastNameMapping = new InputText();
        ldapLastNameMapping.setName("ldap_last_name");
        ldapLastNameMapping.setTitle("Last name");
        ldapLastNameMapping.setEncodedHelpDoc("Mapping of your LDAP/AD scheme attributes to the Last name");
        ldapLastNameMapping.setMinLength(0);
        ldapLastNameMapping.setMaxLength(255);
        ldapLastNameMapping.setDefaultValue(engine.getSystemGlobals().getLdapLastName());
        ldapForm.addInput(ldapLastNameMapping);

        ldapPhoneMapping = new InputText();
        ldapPhoneMapping.setName("ldap_phone");
        ldapPhoneMapping.setTitle("Phone");
        ldapPhoneMapping.setEncodedHelpDoc("Mapping of your LDAP/AD scheme attributes to the Phone");
        ldapPhoneMapping.setMinLength(0);
        ldapPhoneMapping.setMaxLength(255);
        ldapPhoneMapping.setDefaultValue(engine.getSystemGlobals().getLdapPhone());
        ldapForm.addInput(ldapPhoneMapping);

        ldapDepartmentMapping = new InputText();
        ldapDepartmentMapping.setName("ldap_department");
        ldapDepartmentMapping.setTitle("Department");
        ldapDepartmentMapping.setEncodedHelpDoc("Mapping of your LDAP/AD scheme attributes to the Department");
        ldapDepartmentMapping.setMinLength(0);
        ldapDepartmentMapping.setMaxLength(255);
        ldapDepartmentMapping.setDefaultValue(engine.getSystemGlobals().getLdapDepartment());
        ldapForm.addInput(ldapDepartmentMapping);

        ldapEmailMapping = new InputText();
        ldapEmailMapping.setName("ldap_email");
        ldapEmailMapping.setTitle("Email");
        ldapEmailMapping.setEncodedHelpDoc("Mapping of your LDAP/AD scheme attributes to the Email");
        ldapEmailMapping.setMinLength(0);
        ldapEmailMapping.setMaxLength(255);
        ldapEmailMapping.setDefaultValue(engine.getSystemGlobals().getLdapEmail());
        ldapForm.addInput(ldapEmailMapping);
        
        enableLdapGroupSynchronize = new InputBoolean("0","No","1","Yes");
        enableLdapGroupSynchronize.setName("enable-ldap-group-synchronization");
        enableLdapGroupSynchronize.setTitle("Enable LDAP groups synchronization");
        enableLdapGroupSynchronize.setEncodedHelpDoc("Do you want to enable LDAP group synchronization?");
        enableLdapGroupSynchronize.setDefaultValue(engine.getSystemGlobals().isLdapGroupSynchronizeEnabled());
        ldapForm.addInput(enableLdapGroupSynchronize);
        
        enableNewLdapGroupCreation = new InputBoolean("0","No","1","Yes");
        enableNewLdapGroupCreation.setName("enable-new-ldap-group-creation");
        enableNewLdapGroupCreation.setTitle("Automatically create new groups");
        enableNewLdapGroupCreation.setEncodedHelpDoc("Automatically create new groups in Collaborator, when a new group is detected in a user's LDAP attributes.");
        enableNewLdapGroupCreation.setDefaultValue(engine.getSystemGlobals().isLdapNewGroupCreationEnabled());
        ldapForm.addInput(enableNewLdapGroupCreation);
        
        // A plain InputText with no validator set here, so the filter text is stored as entered
        // without being compiled as a regular expression on this page.
        ldapGroupCreationFilter = new InputText();
        ldapGroupCreationFilter.setName("automatic-group-creation-filter");
        ldapGroupCreationFilter.setTitle("Automatic group creation filter");
        ldapGroupCreationFilter.setEncodedHelpDoc("A Java Style regular expression used to filter LDAP groups before automatic group creation. Any FQDN that does not match the pattern will be excluded.");
        ldapGroupCreationFilter.setMinLength(0);
        ldapGroupCreationFilter.setMaxLength(255);
        ldapGroupCreationFilter.setDefaultValue(engine.getSystemGlobals().getGroupCreationFilter());
        ldapForm.addInput(ldapGroupCreationFilter);
        
        addForm(ldapForm);
        // Added last, so its index is 8 when the e-signature tab exists and 7 otherwise.
        systemTabControl.addTab(new SettingsFormTab(LDAP_CONFIG_TOKEN, 
                "LDAP Settings", 
                "LDAP/AD attribute mapping", 
            new Form[] { ldapForm }, AdminSystem.this));
        }

    }

    /**
     * Builds the Review Process tab. The deadline and metrics fields depend on product features.
     */
    private void createReviewProcessTab()
    {
        // Most inputs here are created unconditionally. Only reviewDeadlineDefault and showMetrics
        // depend on product features.
        Form reviewProcessForm = new Form();
        reviewProcessForm.setName("ReviewProcess");
        reviewProcessForm.setSubmitTitle("Save");

        // review process
        reviewProcessForm.addInput(new InputHeader("Review Process Options"));

        // The Review Process booleans are created before the feature-gated fields, so their order
        // on the form is fixed regardless of features.
        allowSysadminReviews = new InputBoolean("0", "No", "1", "Yes");
        allowSysadminReviews.setName("allow-sysadmin-reviews");
        allowSysadminReviews.setTitle("Allow system administrator to perform reviews");
        allowSysadminReviews.setEncodedHelpDoc(
                "Should the system administrator account be allowed to create reviews? Normally " +
                "the administrator account is reserved for managing licenses and configuring the " +
                "server. However, in some cases, notably when LDAP authentication is used, the " +
                "administrator may also need to create reviews" );
        allowSysadminReviews.setDefaultValue(engine.getSystemGlobals().getAllowSysadminReviews());
        reviewProcessForm.addInput(allowSysadminReviews);

        allowMarkAllRead = new InputBoolean("0", "No", "1", "Yes");
        allowMarkAllRead.setName("allow-mark-all-read");
        allowMarkAllRead.setTitle("Allow \"Mark All Read\"");
        allowMarkAllRead.setEncodedHelpDoc(
                "Should a user be able to mark all comments as read without having to click on each " +
                "one individually in the side-by-side view?  This feature makes this operation faster " +
                "but you run the risk of users not really reading all comments before marking them as \"read.\"" );
        allowMarkAllRead.setDefaultValue(engine.getSystemGlobals().getAllowMarkAllRead());
        reviewProcessForm.addInput(allowMarkAllRead);

        allowReopenReviews = new InputBoolean("0", "Don't Allow", "1", "Allow");
        allowReopenReviews.setName("allow-reopen-reviews");
        allowReopenReviews.setTitle("Allow reopening completed reviews");
        allowReopenReviews.setEncodedHelpDoc(
                "Once a review has completed, should users be allowed to re-open the review just "
                + "by making an additional comment?  If not allowed, an administrator is still "
                + "able to re-open a review by clicking a link." );
        allowReopenReviews.setDefaultValue(engine.getSystemGlobals().getAllowReopenReviews());
        reviewProcessForm.addInput(allowReopenReviews);

        allowReviewEditAfterComplete = new InputBoolean("0", "Don't Allow", "1", "Allow");
        allowReviewEditAfterComplete.setName("review-edit-details-after-complete");
        allowReviewEditAfterComplete.setTitle("Allow edit general information of completed reviews");
        {
            String helpDoc =
                "Once a review has completed, should participants be allowed to edit the review " +
                "title and custom fields?";
            
            // The note about participant custom fields is added only when the product has them.
            if( Product.getFeatures().supportsParticipantCustomFields() ) {
                helpDoc += " This setting does not apply to participant custom fields.";
            }
            
            allowReviewEditAfterComplete.setEncodedHelpDoc( helpDoc );
        }
        allowReviewEditAfterComplete.setDefaultValue( engine.getSystemGlobals().getAllowEditReviewDetailsAfterComplete() );
        reviewProcessForm.addInput( allowReviewEditAfterComplete );

        createReviewCommitActionItem = new InputBoolean("0", "Don't Create", "1", "Create");
        createReviewCommitActionItem.setName("create-review-commit-action-item");
        createReviewCommitActionItem.setTitle("Create a commit Action Item for completed reviews");
        createReviewCommitActionItem.setEncodedHelpDoc(
                "When a pre-commit review has completed, should the review author(s) get an Action Item "
                        + "prompting to commit the changes?" );
        createReviewCommitActionItem.setDefaultValue(engine.getSystemGlobals().getCreateReviewCommitActionItem());
        reviewProcessForm.addInput(createReviewCommitActionItem);

        allowDeleteReviews = new InputBoolean("0", "Don't Allow", "1", "Allow");
        allowDeleteReviews.setName("allow-delete-reviews");
        allowDeleteReviews.setTitle("Allow deleting/canceling reviews");
        allowDeleteReviews.setEncodedHelpDoc(
                "Allow the review creator or author to cancel the review at any time, otherwise only "
                + "an administrator can cancel a review. Other participants are never allowed "
                + "to cancel a review." );
        allowDeleteReviews.setDefaultValue(engine.getSystemGlobals().getAllowDeleteReviews());
        reviewProcessForm.addInput(allowDeleteReviews);

        // True ("1") lets participants reject as well as administrators.
        allowRejectReviews = new InputBoolean("0", "Administrators only", "1", "Administrators and Participants ");
        allowRejectReviews.setName( "allow-reject-reviews" );
        allowRejectReviews.setTitle( "Allow rejecting reviews" );
        allowRejectReviews.setEncodedHelpDoc(
                "Restrict who can reject reviews.  Administrators can always reject reviews, but participants "
                + "can only reject if specifically enabled through this option." );
        allowRejectReviews.setDefaultValue( engine.getSystemGlobals().getAllowParticipantRejectReviews() );
        reviewProcessForm.addInput( allowRejectReviews );

        // review deadline default
        if( Product.getFeatures().supportsReviewDeadlines() ) {
            reviewDeadlineDefault = new InputInteger();
            reviewDeadlineDefault.setName("review-deadline-default");
            reviewDeadlineDefault.setTitle("Default review deadline");
            reviewDeadlineDefault.setEncodedHelpDoc(
                    "If set to non-zero, this is the default number of days until reviews are due.  If "
                    + "zero, users will not be prompted for a review deadline." );
            reviewDeadlineDefault.setDefaultValue(engine.getSystemGlobals().getReviewDeadlineDefault());
            reviewDeadlineDefault.setMinValue(0);
            reviewDeadlineDefault.setMaxValue(365);
            reviewDeadlineDefault.setUnits("days");
            reviewProcessForm.addInput(reviewDeadlineDefault);
        }

        // review process
        if( Product.getFeatures().collectsMetrics() ) {
            showMetrics = new InputBoolean("0", "No", "1", "Yes");
            showMetrics.setName("showMetrics");
            showMetrics.setTitle("Show metrics");
            showMetrics.setEncodedHelpDoc(
                    "Should users be able to see that metrics are collected including time spent in review, number of defects, and so on?" +
                    "<br>If disabled, metrics are still collected and can be retrieved from the database, however the information is not displayed to the user during review or in the reports section." );
            showMetrics.setDefaultValue(engine.getSystemGlobals().getCollectMetrics());
            reviewProcessForm.addInput(showMetrics);
        }

        // diff charsets
        diffCharsets = new InputTextArea();
        // The 1024-character limit applies to the whole list, not to each charset name.
        diffCharsets.setMaxLength( 1024 );
        diffCharsets.setName( "diff-charsets" );
        diffCharsets.setTitle( "Character sets for Diff Viewer" );
        diffCharsets.setEncodedHelpDoc(  
                "Give users the option to view file contents in various character sets. " + 
                "Usually " + Product.current.getProductName() + "'s character set auto-detection will detect the correct character set, " +
                "but when it does not, users will be able to select between these character sets for displaying the code. " +
                "To avoid confusion, limit this list to the character sets that you expect your users to require. " +
                "<a class=\"" + "gridHyperlink" + "\" href=\"#\" onclick=\"showCharsets();return false;\">[Supported Character Sets]</a>");
        diffCharsets.setNumRows( 5 );
        // Shown one charset per line, which is how the save path splits the value with
        // breakIntoLines.
        diffCharsets.setDefaultValue( StringUtils.join( engine.getSystemGlobals().getDiffCharsets(), '\n' ) );
        // Collects every unsupported name instead of stopping at the first. Each message starts
        // with CRLF so the messages stack on separate lines. Null means every line named a
        // supported charset.
        diffCharsets.setValidator( new IInputValidator() {
            // Splits the input with Strings.breakIntoLines and tests each line with
            // WelvitroUtils.isCharsetSupported. Example: for the lines "UTF-8" and "foo", if only
            // "foo" is unsupported the result is CRLF followed by "foo" is not a supported
            // character set.
            public String validate(final String input) {
                // 30 is only the initial capacity. The builder grows as messages are added.
                final StringBuilder result = new StringBuilder( 30 );
                final String[] charsets = Strings.breakIntoLines( input );
                for( final String cs : charsets ) {
                    if ( !WelvitroUtils.isCharsetSupported( cs ) ) {
                        result.append( "\r\n\"" ).append( cs ).append( "\" is not a supported character set." );
                    }
                }
                if ( result.length() > 0 ) {
                    return result.toString();
                }
                else {
                    return null;
                }
            }
        });
        reviewProcessForm.addInput( diffCharsets );
        
        //activity log
        enableUserFileActivityLog = new InputBoolean( "0", "No", "1", "Yes" );
        enableUserFileActivityLog.setName( "enable-user-file-activity-log" );
        enableUserFileActivityLog.setTitle( "Enable user file activity log" );
        enableUserFileActivityLog.setEncodedHelpDoc( "Whether to enable logging of each file review action for each user, in order to create File Activity reports in the future." );
        enableUserFileActivityLog.setDefaultValue( engine.getSystemGlobals().getEnableUserFileActivityLog() );
        reviewProcessForm.addInput( enableUserFileActivityLog );

        //move review
        movePullRequestReviewToInspection = new InputBoolean( "0", "No", "1", "Yes" );
        movePullRequestReviewToInspection.setName( "move-pull-request-reviews-to-inspection" );
        movePullRequestReviewToInspection.setTitle( "Move pull request reviews to Inspection" );
        movePullRequestReviewToInspection.setEncodedHelpDoc( "Whether to move a review from Planning to Annotation/Inspection phase." );
        movePullRequestReviewToInspection.setDefaultValue( engine.getSystemGlobals().getMovePullRequestReviewToInspection() );
        reviewProcessForm.addInput(movePullRequestReviewToInspection);

        // review reject reason settings
        reviewProcessForm.addInput( new InputHeader( "Review Reject Reasons" ) );

        // A single-line field, 60 wide, written with setReviewRejectReasonDescription on save.
        reviewRejectReasonDescription = new InputText();
        reviewRejectReasonDescription.setName( "review-reject-reason-description" );
        reviewRejectReasonDescription.setTitle( "Description" );
        reviewRejectReasonDescription.setDefaultValue( engine.getSystemGlobals().getReviewRejectReasonDescription() );
        reviewRejectReasonDescription.setMinLength( 0 );
        reviewRejectReasonDescription.setMaxLength( 255 );
        reviewRejectReasonDescription.setWidth( 60 );
        reviewProcessForm.addInput( reviewRejectReasonDescription );

        // Default reasons come straight from SystemGlobals. On save the text is split into lines,
        // one reason per line.
        reviewRejectReasons = new InputTextArea();
        reviewRejectReasons.setName( "review-reject-reasons" );
        reviewRejectReasons.setTitle( "Review reject reasons" );
        reviewRejectReasons.setWidth( STANDARD_TEXT_AREA_WIDTH );
        reviewRejectReasons.setNumRows( 6 );
        reviewRejectReasons.setDefaultValue( engine.getSystemGlobals().getReviewRejectReasons() );
        reviewRejectReasons.setMaxLength( 16384 );
        reviewProcessForm.addInput( reviewRejectReasons );

        // hidding review files
        reviewProcessForm.addInput( new InputHeader( "Hiding Review Files Options" ) );

        // Both hide-file selects have horizontal padding turned off and require a value, so a
        // submission always names a role and a phase.
        inputHideFilesAllowedRole = new InputSelect<SystemGlobals.HideFilesAllowedRole>();
        inputHideFilesAllowedRole.setName( "HideFilesAllowedRole" );
        inputHideFilesAllowedRole.setTitle( "Who can hide files" );
        inputHideFilesAllowedRole.addItems( SystemGlobals.HideFilesAllowedRole.values() );
        inputHideFilesAllowedRole.setValueRequired( true );
        inputHideFilesAllowedRole.setHorizontalPadding( false );
        inputHideFilesAllowedRole.setEncodedHelpDoc( "Select who can hide/unhide files of the review." );
        inputHideFilesAllowedRole.setDefaultValue( engine.getSystemGlobals().getHideFilesAllowedRole() );
        reviewProcessForm.addInput( inputHideFilesAllowedRole );
        
        inputHideFilesAllowedPhase = new InputSelect<SystemGlobals.HideFilesAllowedPhase>();
        inputHideFilesAllowedPhase.setName( "HideFilesAllowedPhase" );
        inputHideFilesAllowedPhase.setTitle( "On what phases hiding files is allowed" );
        inputHideFilesAllowedPhase.addItems( SystemGlobals.HideFilesAllowedPhase.values() );
        inputHideFilesAllowedPhase.setValueRequired( true );
        inputHideFilesAllowedPhase.setHorizontalPadding( false );
        inputHideFilesAllowedPhase.setEncodedHelpDoc( "Select on what phases hiding/unhiding files should be possible." );
        inputHideFilesAllowedPhase.setDefaultValue( engine.getSystemGlobals().getHideFilesAllowedPhase() );
        reviewProcessForm.addInput( inputHideFilesAllowedPhase );
        
        // True ("Y") keeps a changed hidden file hidden, and false un-hides it.
        hidedFilesChangesPolicy = new InputBoolean("N", "Un-hide the file", "Y", "Keep the file hidden");
        hidedFilesChangesPolicy.setName("hided-files-changes-policy");
        hidedFilesChangesPolicy.setTitle( "When a hidden file changes" );
        hidedFilesChangesPolicy.setEncodedHelpDoc("What action to perform if we add a new changelist and the hidden file has changed?");
        hidedFilesChangesPolicy.setDefaultValue(engine.getSystemGlobals().getHidedFilesChangesPolicy());
        reviewProcessForm.addInput(hidedFilesChangesPolicy);

        // Review Process is always the fourth tab added, index 3, because the three tabs before it
        // are built unconditionally.
        addForm(reviewProcessForm);
        systemTabControl.addTab( new SettingsFormTab(
            REVIEW_PROCESS_TOKEN,
            "Review Process",
            "Review Process",
            new Form[]{reviewProcessForm},
            AdminSystem.this ) );
    }

    /**
     * Builds the Settings tab. It also brings two stored values into range, so later fields start
     * from usable defaults.
     */
    private void createSettingsTab() {
        // Raise the stored minimum client build to the product's minimum
        if (engine.getSystemGlobals().getMinimumJavaClientBuild() < Product.current
           .getMinimumJavaClientBuild()) {
         engine.getSystemGlobals().setMinimumJavaClientBuild(Product.current
                    .getMinimumJavaClientBuild());
         }

         // Set base url if empty
         if (engine.getSystemGlobals().getUrlExternal(false).length() == 0) {
         // An empty stored external URL is replaced with CollabReusable.getUrl(null) during init,
         // so the External URL field below defaults to that value rather than to blank.
         engine.getSystemGlobals().setUrlExternal(
                    CollabReusable.getUrl(null));
         }

         // Settings form
         Form settingsForm = new Form();
         settingsForm.setName("Settings");
         settingsForm.setSubmitTitle("Save");

         // URL External
         if( Product.getFeatures().canChangePublicUrl() ) {
         // The System header and External URL field appear only when the public URL can be changed
         // on this product.
         settingsForm.addInput(new InputHeader("System"));

         externalUrl = new InputUrl();
         externalUrl.setName("base-url");
         externalUrl.setTitle("External URL");
         externalUrl.setEncodedHelpDoc("URL to the main page of this web server as seen by external clients." +
                          "<br>Used everywhere from notification emails to reporting.");
         externalUrl.setDefaultValue(engine.getSystemGlobals().getUrlExternal(false));
         // A minimum length of 1 means an empty External URL is refused.
         externalUrl.setMinLength(1);
         // Returning null accepts the input. A MalformedURLException becomes the error text shown
         // next to the field.
         externalUrl.setValidator(new IInputValidator() {
         public String validate(String input) {
            try {
               // Parses the field's current value with java.net.URL, then passes it to
               // URIUtils.validateUrl. Example: "example.com" has no scheme, so new URL throws
               // MalformedURLException and the error starts with "External URL invalid: ".
               URIUtils.validateUrl( new URL( externalUrl.getValue() ) );
            }
            catch( final MalformedURLException e ) {
               return( "External URL invalid: " + e.getMessage() );
            }
            return null;
         }
         });
         settingsForm.addInput(externalUrl);
         }

         // System message
         if( Product.getFeatures().supportsSystemWideMessage() ) {
         settingsForm.addInput(new InputHeader("System-wide Message"));

         // Its default is the stored message, capped at MAX_SYSTEM_WIDE_MESSAGE_LENGTH characters.
         systemWideMessageText = new InputTextArea();
         systemWideMessageText.setName("sytem-wide-message");
         systemWideMessageText.setTitle("System message");
         systemWideMessageText.setEncodedHelpDoc("Message to be displayed throughout the system.");
         systemWideMessageText.setDefaultValue(engine.getSystemGlobals().getSystemWideMessage());
         systemWideMessageText.setMaxLength(MAX_SYSTEM_WIDE_MESSAGE_LENGTH);
         systemWideMessageText.setWidth(STANDARD_TEXT_AREA_WIDTH);
         systemWideMessageText.setNumRows(DEFAULT_TEXT_NUM_ROWS);
         settingsForm.addInput(systemWideMessageText);
         }

        // Extra Dashboard Links
        settingsForm.addInput(new InputHeader("Extra Home Page Links"));

        extraDashboardLinks = new InputTextArea();
        extraDashboardLinks.setName("extra-Dashboard-Links");
        extraDashboardLinks.setTitle("Extra dashboard links");
        extraDashboardLinks.setWidth(STANDARD_TEXT_AREA_WIDTH);
        // Six rows, twice the default, for the list of links.
        extraDashboardLinks.setNumRows(DEFAULT_TEXT_NUM_ROWS * 2);
        extraDashboardLinks.setDefaultValue(
                StringUtils.join(
                        engine.getSystemGlobals().getExtraDashboardLinks(), '\n'
                ));
        // Up to 16384 characters for all links together, the same cap used for the fun facts and
        // the reject reasons.
        extraDashboardLinks.setMaxLength(16384);
        // The help text asks for one "LinkTitle - link" entry per line.
        extraDashboardLinks.setEncodedHelpDoc( EXTRA_DASHBOARD_LINKS_DESCRIPTION );
        settingsForm.addInput( extraDashboardLinks );

         // Fun Facts
         settingsForm.addInput(new InputHeader("Fun Facts"));

         funFactsAutoEnabled = new InputBoolean("0", "Hide", "1", "Show");
         funFactsAutoEnabled.setName("fun-facts-auto-enabled");
         funFactsAutoEnabled.setTitle("Show system fun facts");
         funFactsAutoEnabled
                .setEncodedHelpDoc("On the user's home page, should automatic system-generated fun facts be included in the rotation?"
                         + "<br>" + "<br>If this is hidden and there are no custom fun facts, the \"Fun Facts\" feature will be completely disabled.");
         funFactsAutoEnabled.setDefaultValue(engine.getSystemGlobals().getFunFactsAutoEnabled());
         settingsForm.addInput(funFactsAutoEnabled);

         funFactsText = new InputTextArea();
         funFactsText.setName("user-fun-facts");
         funFactsText.setTitle("Extra fun facts");
         funFactsText.setEncodedHelpDoc("Additional \"Fun Fact\" text to include in the rotation, one fact per line.");
         // Facts are joined with the platform line separator. On save, breakIntoLines splits them
         // again, so one fact is one line.
         funFactsText.setDefaultValue(getCustomFunFactsAsTextBlob());
         funFactsText.setMaxLength(16384);
         funFactsText.setWidth(STANDARD_TEXT_AREA_WIDTH);
         funFactsText.setNumRows(DEFAULT_TEXT_NUM_ROWS * 2);
         // Delegates to the static getValidationErrorForFunFactsTextBlob, which rejects the first
         // line longer than 255 characters.
         funFactsText.setValidator(new IInputValidator() {
            public String validate(final String input) {
               return getValidationErrorForFunFactsTextBlob(input);
            }
         });
         settingsForm.addInput(funFactsText);

         //Sending Statistics
         settingsForm.addInput(new InputHeader( "Sending Statistics" ));
    
         sendingUsageStatistics = new InputBoolean("0", "Disabled", "1", "Enabled");
         sendingUsageStatistics.setName("sending-usage-statistics");
         sendingUsageStatistics.setTitle("Send anonymous Collaborator usage statistics to Example Software");
         sendingUsageStatistics.setEncodedHelpDoc("Would you like to help us make Collaborator better by sending usage statistics to Example Software?<br>"
         		 + "(Collaborator server should be re-started to apply new setting).");
         sendingUsageStatistics.setDefaultValue(engine.getSystemGlobals().getSendingUsageStatistics());
         settingsForm.addInput(sendingUsageStatistics);        
         
         // Settings is added first in doInit, so it is index 0, the tab print falls back to after
         // each render.
         addForm( settingsForm );
         systemTabControl.addTab( new SettingsFormTab(
            SETTINGS_TOKEN,
            "Settings",
            "Settings",
            new Form[] {settingsForm},
            AdminSystem.this) );
    }

     /**
      * Builds the Display tab. Its revert handler also resets the logo previews.
      */
     private void createDisplayTab() {
         // Read once for most defaults on this tab. A few later defaults call
         // engine.getSystemGlobals() again instead.
         final SystemGlobals systemGlobals = engine.getSystemGlobals();
         // The anonymous Form subclass only changes the script run before a revert. Its name,
         // title and inputs are set like any other Form.
         Form displayForm = new Form() {
             @Override protected String getOnBeforeRevert() {
            // Reverting the form also resets both logo previews. The ids passed here must stay
            // equal to the names given to the two LogoImageSelector instances in this method.
            return "revertLogoImage('companyLoginLogoSelector'); revertLogoImage('companyHomeLogoSelector'); ";
            }
         };
         displayForm.setName("Display");
         displayForm.setSubmitTitle("Save");

        // System displays and options
         displayForm.addInput(new InputHeader("Display Options"));

         company = new InputText();
         company.setName("company");
         company.setTitle("Company / Unit");
         company.setDefaultValue(systemGlobals.getCompanyName());
         // At least two characters are required for the company or unit name.
         company.setMinLength(2);
         displayForm.addInput(company);

         userLoginPromptText = new InputText();
         userLoginPromptText.setName("user-login-prompt-text");
         userLoginPromptText.setTitle("User login prompt");
         userLoginPromptText.setEncodedHelpDoc("Text to display on the login page above the \"User Name\" input field.");
         userLoginPromptText.setDefaultValue(systemGlobals.getUserLoginPromptText());
         userLoginPromptText.setMinLength(0);
         userLoginPromptText.setMaxLength(255);
         userLoginPromptText.setWidth(60);
         displayForm.addInput(userLoginPromptText);

        if( Product.getFeatures().canDisablePublicCreateUserForm() ) {
            // Its default is the stored flag, which the block below replaces with false under
            // external authentication.
            createUserOnLogin = new InputBoolean( "N", "Hide", "Y", "Show" );
            createUserOnLogin.setName( "show_create_user_on_home" );
            createUserOnLogin.setTitle( "Global \"Create User\"" );
            createUserOnLogin.setEncodedHelpDoc( "Should the \"Create New User\" form be displayed on the "
                                        + Product.current.getProductName() + " log-in screen?" );
            createUserOnLogin.setDefaultValue( systemGlobals.getShowCreateUserOnFrontPage() );
            displayForm.addInput( createUserOnLogin );

            // With external authentication, the Create User option is forced to Hide, made
            // read-only and optional. User records are created when a new user first
            // authenticates.
            if( !CollabConfig.instance.isCollaboratorAuthentication() ) {
                createUserOnLogin.setEncodedHelpDoc(
                        createUserOnLogin.getEncodedHelpDoc() + "<br>" +
                                "Set to \"hide\" because your users are authenticated by an external system, and " +
                                "when a new user authenticates a user record will be created automatically." );
                // Overrides the stored default set just above, so under external authentication
                // the control shows Hide.
                createUserOnLogin.setDefaultValue( false );
                createUserOnLogin.setReadOnly( true );
                createUserOnLogin.setValueRequired( false );
            }
         }

         defaultTabWidth = new InputInteger();
         defaultTabWidth.setName("tab-width");
         defaultTabWidth.setTitle("Default tab width");
         defaultTabWidth.setEncodedHelpDoc("Default width of a tab, in spaces, to use when displaying source code for all users.");
         defaultTabWidth.setDefaultValue(systemGlobals.getDefaultTabWidth());
         defaultTabWidth.setMinValue(1);
         defaultTabWidth.setMaxValue(80);
         displayForm.addInput(defaultTabWidth);

         refreshInterval = new InputInteger();
         refreshInterval.setName("refresh-interval");
         refreshInterval.setTitle("Chat refresh interval");
         // The stored refresh interval is the default, bounded by
         // MINIMUM_ALLOWABLE_CHAT_REFRESH_RATE below and 600 seconds above.
         refreshInterval.setDefaultValue(systemGlobals.getMinimumRefreshInterval());
         refreshInterval.setEncodedHelpDoc("The minimum time (in seconds) to wait before auto-updating conversations.");
         refreshInterval.setMinValue(MINIMUM_ALLOWABLE_CHAT_REFRESH_RATE);
         refreshInterval.setMaxValue(600);
         displayForm.addInput(refreshInterval);

         minAbbrevLength = new InputInteger();
         minAbbrevLength.setName("min-abbrev-length");
         minAbbrevLength.setTitle("Name abbreviation length");
         minAbbrevLength.setDefaultValue(systemGlobals.getMinimumAbbreviationLength());
         minAbbrevLength.setEncodedHelpDoc("The minimum number of letters to use when abbreviating user names during a review.  Typically 2 or 3.");
         minAbbrevLength.setMinValue(2);
         minAbbrevLength.setMaxValue(8);
          displayForm.addInput(minAbbrevLength);

        // custom labels
        defectLabelSingular = new InputText();
        defectLabelSingular.setName( "defect-label-singular" );
        defectLabelSingular.setTitle( "Defect label (singular)" );
        defectLabelSingular.setDefaultValue( systemGlobals.getDefectLabelSingular() );
        defectLabelSingular.setEncodedHelpDoc(
                "User-visible label for \"defect\" (lower case), e.g. \"Marked <b>defect</b> fixed\"." );
        defectLabelSingular.setMinLength( 1 );
        defectLabelSingular.setMaxLength( 255 );
        defectLabelSingular.setWidth( 60 );
        // Each label validator is told its own default word, so that word is not rejected as
        // reserved.
        defectLabelSingular.setValidator( new CustomLabelInputValidator( "defect" ) );
        displayForm.addInput( defectLabelSingular );

        defectsLabelPlural = new InputText();
        defectsLabelPlural.setName( "defects-label-plural" );
        defectsLabelPlural.setTitle( "Defects label (plural)" );
        defectsLabelPlural.setDefaultValue( systemGlobals.getDefectsLabelPlural() );
        defectsLabelPlural.setEncodedHelpDoc(
                "User-visible label for \"defects\" (lower case), e.g. \"Can not finish because there are open <b>defects</b>\"." );
        defectsLabelPlural.setMinLength( 1 );
        defectsLabelPlural.setMaxLength( 255 );
        defectsLabelPlural.setWidth( 60 );
        defectsLabelPlural.setValidator( new CustomLabelInputValidator( "defects" ) );
        displayForm.addInput( defectsLabelPlural );

        // The group label fields stay null when groups are unsupported. The save path checks each
        // one.
        if( Product.getFeatures().supportsGroups() ) {
        groupLabelSingular = new InputText();
        groupLabelSingular.setName( "group-label-singular" );
        groupLabelSingular.setTitle( "Group label (singular)" );
        groupLabelSingular.setDefaultValue( systemGlobals.getGroupLabelSingular() );
        groupLabelSingular.setEncodedHelpDoc(
        "User-visible label for \"Group\", e.g. \"This Review is associated with that <b>Group</b>\"." );
        groupLabelSingular.setMinLength( 1 );
        groupLabelSingular.setMaxLength( 255 );
        groupLabelSingular.setWidth( 60 );
        // The singular validator is given "Group" and the plural one "Groups", each its own
        // default word, so each label may keep its default.
        groupLabelSingular.setValidator( new CustomLabelInputValidator( "Group" ) );
        displayForm.addInput( groupLabelSingular );

        groupsLabelPlural = new InputText();
        groupsLabelPlural.setName( "groups-label-plural" );
        groupsLabelPlural.setTitle( "Groups label (plural)" );
        groupsLabelPlural.setDefaultValue( systemGlobals.getGroupsLabelPlural() );
        groupsLabelPlural.setEncodedHelpDoc(
        "User-visible label for \"Groups\", e.g. \"Select one of the <b>Groups</b> to associate with this Review\"." );
        groupsLabelPlural.setMinLength( 1 );
        groupsLabelPlural.setMaxLength( 255 );
        groupsLabelPlural.setWidth( 60 );
        groupsLabelPlural.setValidator( new CustomLabelInputValidator( "Groups" ) );
        displayForm.addInput( groupsLabelPlural );
        }

        compactView = new InputBoolean( "N", "Disabled", "Y", "Enabled" );
        compactView.setName( "compactView" );
        compactView.setTitle( "Compact view" );
        compactView.setEncodedHelpDoc( "Choose compact view to make the UI use less vertical space" );
        compactView.setDefaultValue( systemGlobals.useCompactView() );
        displayForm.addInput( compactView );

        allowMovingComments = new InputBoolean( "N", "Disabled", "Y", "Enabled" );
        allowMovingComments.setName( "allowMovingComents" );
        allowMovingComments.setTitle( "Allow users to move comments" );
        allowMovingComments.setEncodedHelpDoc( "[BETA] Allow users to move comments in documents, PDFs and images. Supported in Chrome and Firefox only." );
        allowMovingComments.setDefaultValue( systemGlobals.getAllowMovingComments() );
        displayForm.addInput( allowMovingComments );

        if( Product.getFeatures().supportsCompanyLogo() ) {
            // The maximum image size differs per page: 640x480 for the login logo and 250x50 for
            // the home logo.
            companyLoginLogoSelector = new LogoImageSelector( "companyLoginLogoSelector", systemGlobals.getShowCompanyLoginLogo(), "image/png", "imageservice?imageId=1&returnNAImage=true&ignoreVisibility=true", "Currently selected logo for Login page" );
            companyLoginLogoSelector.setTitle( "Company logo on Login" );
            companyLoginLogoSelector.setImageMaxWidth( 640 );
            companyLoginLogoSelector.setImageMaxHeight( 480 );
            companyLoginLogoSelector.setUncheckedDescription( "Whether to display your company logo on Login screen." );
            companyLoginLogoSelector.setCheckedDescription( "Current logo is shown above. Click the logo to upload a new image file (.png)." );
            // addToForm puts the selector's inputs on displayForm. The name
            // "companyLoginLogoSelector" must stay equal to the id used in the revert script
            // above.
            companyLoginLogoSelector.addToForm( displayForm );

            companyHomeLogoSelector = new LogoImageSelector( "companyHomeLogoSelector", systemGlobals.getShowCompanyLogo(), "image/png", "imageservice?imageId=2&returnNAImage=true&ignoreVisibility=true", "Currently selected logo for Home page" );
            companyHomeLogoSelector.setTitle( "Company logo on Home" );
            companyHomeLogoSelector.setImageMaxWidth( 250 );
            companyHomeLogoSelector.setImageMaxHeight( 50 );
            companyHomeLogoSelector.setUncheckedDescription( "Whether to display your company logo on Home screen." );
            companyHomeLogoSelector.setCheckedDescription( "Current logo is shown above. Click the logo to upload a new image file (.png)." );
            companyHomeLogoSelector.addToForm( displayForm );
        }
        
        if( Product.getFeatures().supportsWebUIThemes() ) { 
            // Called after the logo selectors, so the theme select follows them on the form.
            createWebUIThemeComboBox( displayForm );
        }

        showUsageLicenseListWhenAccessDenied = new InputBoolean("0", "No", "1", "Yes");
        showUsageLicenseListWhenAccessDenied.setName("show-usage-license-list-when-access-denied");
        showUsageLicenseListWhenAccessDenied.setTitle("Display list of logged in users when denied access");
        showUsageLicenseListWhenAccessDenied.setEncodedHelpDoc("Show usage license list when access denied based on insufficient licenses.");
        showUsageLicenseListWhenAccessDenied.setDefaultValue(engine.getSystemGlobals().isShowUsageLicenseListWhenAccessDenied());
        displayForm.addInput(showUsageLicenseListWhenAccessDenied);

        showActiveUsersList = new InputBoolean("0", "No", "1", "Yes");
        showActiveUsersList.setName("show-system-active-users-list");
        showActiveUsersList.setTitle("Show active(floating-seat) users list in the license page");
        showActiveUsersList.setEncodedHelpDoc("Shows report as a table of active(floating-seat) users with info of their activities on the license page.");
        showActiveUsersList.setDefaultValue( engine.getSystemGlobals().getShowActiveUsers() );
        displayForm.addInput(showActiveUsersList);       
        
        enableMarkdownComments = new InputBoolean("0", "No", "1", "Yes");
        enableMarkdownComments.setName("enable-markdown-comments");
        enableMarkdownComments.setTitle("Enable Markdown in comments");
        enableMarkdownComments.setEncodedHelpDoc(
                "Whether to use " + CommonHtml.getLinkToHelpPage( "rich_text_and_markdown#Markdown", "Markdown" ) + " formatting for comment and defect fields.");
        enableMarkdownComments.setDefaultValue(engine.getSystemGlobals().getEnableMarkdownComments());
        displayForm.addInput(enableMarkdownComments);        

        enableMissedFontWarnings = new InputBoolean("0", "No", "1", "Yes");
        enableMissedFontWarnings.setName("enable-missed-font-warnings");
        enableMissedFontWarnings.setTitle("Enable \"Unavailable font\" warnings");
        enableMissedFontWarnings.setEncodedHelpDoc("Whether to display warnings about unavailable fonts in the Diff Viewer. (Does not disable warnings in the logs).");
        enableMissedFontWarnings.setDefaultValue(engine.getSystemGlobals().getEnableMissedFontWarnings());
        displayForm.addInput(enableMissedFontWarnings);        

        enableEditableComments = new InputBoolean("0", "No", "1", "Yes");
        enableEditableComments.setName("enable-editable-comments");
        enableEditableComments.setTitle("Allow to edit/delete comments");
        enableEditableComments.setEncodedHelpDoc("Should participants be able to edit or delete their own comments and defects.");
        enableEditableComments.setDefaultValue(engine.getSystemGlobals().getEnableEditableComments());
        displayForm.addInput(enableEditableComments);        
        
        addForm( displayForm );
        // Display is always the second tab added, index 1.
        systemTabControl.addTab( new SettingsFormTab(
            DISPLAY_TOKEN,
            "Display",
            "Display",
            new Form[]{displayForm},
            AdminSystem.this ) );
    }

    /**
     * Fills the default-theme select from the themes manager and adds it to the given form. Called
     * only when the product supports WebUI themes.
     */
    private void createWebUIThemeComboBox( final Form form )
    {
        webUIThemeComboBox = new InputSelect<DropDownItem>();
        webUIThemeComboBox.setName( "webUIThemeComboBox" );
        webUIThemeComboBox.setTitle( WEBIU_THEME_COMBOBOX_LABEL );
        webUIThemeComboBox.setEncodedHelpDoc( WEBIU_THEME_COMBOBOX_DESCRIPTION );
        // The theme select requires a value before the form can be saved.
        webUIThemeComboBox.setValueRequired( true );
        
        // A local named engine, taken from getEngine(), shadows the inherited engine field inside
        // this method.
        Engine engine = getEngine();
        IWebUIThemesManager webUIThemesManager = engine.getWebUIThemesManager();
        Collection<IWebUITheme> webUIThemes = webUIThemesManager.enumThemes();
        
        // The themes are copied before sorting, so the collection returned by enumThemes is never
        // reordered.
        List<IWebUITheme> sortedThemes = new ArrayList<IWebUITheme>( webUIThemes );
        // Sorted by title, ignoring case, so the list order matches what the administrator reads.
        Collections.sort( sortedThemes, new Comparator<IWebUITheme> () {
            public int compare( IWebUITheme o1, IWebUITheme o2 ) {
                // compareToIgnoreCase puts "dark" before "Light". A plain compareTo would put
                // "Light" first because upper-case letters sort before lower-case ones.
                return o1.getTitle().compareToIgnoreCase( o2.getTitle() );
            }
        });
        
        for ( IWebUITheme nextTheme : sortedThemes ) {
            // Each item's value is the theme key and its label the theme title, so the select
            // shows titles and submits keys.
            webUIThemeComboBox.addItem( new DropDownItem( nextTheme.getKey(), nextTheme.getTitle() ) );
        }
        
        IWebUITheme defaultTheme = webUIThemesManager.getDefaultTheme();
        // With no default theme there is no preselection. setValueRequired(true) still makes the
        // administrator pick one before saving.
        if ( defaultTheme != null ) {
            // Preselects the current default theme by key, matching the values given to the items
            // above.
            webUIThemeComboBox.setDefaultValue( defaultTheme.getKey() );
        }
        
        form.addInput( webUIThemeComboBox );
    }
    
    /**
     * Builds the Access Restrictions tab. Several of its fields depend on product features and
     * stay null otherwise.
     */
    private void createAccessRestrictionsTab() {
         // Several inputs on this tab depend on product features, and each save step for them is
         // guarded accordingly.
         Form accessRestrictForm = new Form();
         accessRestrictForm.setName("AccessRestrictions");
         accessRestrictForm.setSubmitTitle("Save");

         // access restrictions
         accessRestrictForm.addInput(new InputHeader("Access Restrictions"));

        if( Product.getFeatures().canRestrictAccessToSystemDump() ) {
           showSystemDumpToUsers = new InputBoolean("0", "No", "1", "Yes");
           showSystemDumpToUsers.setName("system-dump-for-users");
           showSystemDumpToUsers.setTitle("Allow regular users to perform system dump");
           showSystemDumpToUsers.setEncodedHelpDoc(
                   "Give users the option to show system debugging information.  This may be helpful "
                 + "if individuals need to contact " + Product.current.getCompanyNormalName() + " customer support "
                 + "to resolve an issue.  However, some administrators may not wish to give individual "
                 + "users access to all the system information." );
           showSystemDumpToUsers.setDefaultValue(engine.getSystemGlobals().getShowSystemDumpToUsers());
           accessRestrictForm.addInput(showSystemDumpToUsers);
        }
        
        if( Product.getFeatures().supportsReports() ) {
            showReportsAccess = new InputSelect<SystemGlobals.UserAccess>();
            showReportsAccess.setName( "showReportsAccess" );
            showReportsAccess.setTitle( "Reports access" );

            // Every UserAccess value is offered, and a value is required.
            SystemGlobals.UserAccess[] userAccessItems = SystemGlobals.UserAccess.values();
            showReportsAccess.addItems( userAccessItems );
            showReportsAccess.setValueRequired( true );
            showReportsAccess.setEncodedHelpDoc( "Selects which users are allowed to see the \"Reports\" section of the user interface." );
            showReportsAccess.setDefaultValue( engine.getSystemGlobals().getShowReportsAccess() );
            accessRestrictForm.addInput( showReportsAccess );
        }

        if( Product.getFeatures().receivesSupport() ) {
                 restrictWebDebug = new InputBoolean("0", "No", "1", "Yes");
                 restrictWebDebug.setName("restrictWebDebug");
                 restrictWebDebug.setTitle("Allow regular users to access Web UI debugging");
                 restrictWebDebug.setEncodedHelpDoc(
                        "Gives the users the option to access the Web UI debugging link " +
                        "\'Report Error\' located at the bottom of the Home and Review Summary pages");
                 restrictWebDebug.setDefaultValue(engine.getSystemGlobals().getShowWebDebugToUsers());
                 accessRestrictForm.addInput(restrictWebDebug);
         }

         // Subscriptions access
         inputSubscriptionsAccess = new InputSelect<SystemGlobals.SubscriptionsAccess>();
         inputSubscriptionsAccess.setName( "SubcriptionsAccess" );
         inputSubscriptionsAccess.setTitle( "Subscriptions access" );
         inputSubscriptionsAccess.addItems( SystemGlobals.SubscriptionsAccess.values() );
         inputSubscriptionsAccess.setValueRequired( true );
         inputSubscriptionsAccess.setHorizontalPadding( false );
         inputSubscriptionsAccess.setEncodedHelpDoc(
                "Select whether subscriptions are editable only by administrators, or editable by all users" );
         // The stored access is the default, and the save writes the chosen item back before the
         // mandatory-subscription check.
         inputSubscriptionsAccess.setDefaultValue( engine.getSystemGlobals().getSubscriptionsAccess() );
         accessRestrictForm.addInput( inputSubscriptionsAccess );

         // Subscriptions mode
         inputSubscriptionsMode = new InputSelect<SystemGlobals.SubscriptionsMode>();
         inputSubscriptionsMode.setName( "SubcriptionsMode" );
         inputSubscriptionsMode.setTitle( "Subscriptions mode" );
         inputSubscriptionsMode.addItems( SystemGlobals.SubscriptionsMode.values() );
         inputSubscriptionsMode.setValueRequired( true );
         inputSubscriptionsMode.setHorizontalPadding( false );
         inputSubscriptionsMode.setEncodedHelpDoc(
                 "Select whether subscriptions are mandatory with an enforced role, " +
                 "or are mandatory but allow role changes, " +
                 "or are suggested and can be removed by the author, or are disabled" );
         inputSubscriptionsMode.setDefaultValue( engine.getSystemGlobals().getSubscriptionsMode() );
         accessRestrictForm.addInput( inputSubscriptionsMode );

         // Role-based permissions to subscribe
         SystemGlobals.SubscriptionRolePermissions rolePerms =
                 engine.getSystemGlobals().getSubscriptionRolePermissions();

         // All three defaults come from the single rolePerms snapshot read just above.
         enableSubsModerator = new InputBoolean( "N", "Don't Allow", "Y", "Allow" );
         enableSubsModerator.setName( "enableSubModerator" );
         enableSubsModerator.setTitle( "Allow subscriptions as moderator" );
         enableSubsModerator.setValueRequired( true );
         // Each subscription role boolean requires a value, so the combined
         // setSubscriptionRolePermissions call always gets three answers.
         enableSubsModerator.setDefaultValue( rolePerms.isAllowedToSubscribeAsModerator() );
         accessRestrictForm.addInput( enableSubsModerator );

         enableSubsReviewer = new InputBoolean( "N", "Don't Allow", "Y", "Allow" );
         enableSubsReviewer.setName( "enableSubsReviewer" );
         enableSubsReviewer.setTitle( "Allow subscriptions as reviewer" );
         enableSubsReviewer.setValueRequired( true );
         enableSubsReviewer.setDefaultValue( rolePerms.isAllowedToSubscribeAsReviewer() );
         accessRestrictForm.addInput( enableSubsReviewer );

         enableSubsObserver = new InputBoolean( "N", "Don't Allow", "Y", "Allow" );
         enableSubsObserver.setName( "enableSubsObserver" );
         enableSubsObserver.setTitle( "Allow subscriptions as observer" );
         enableSubsObserver.setValueRequired( true );
         enableSubsObserver.setDefaultValue( rolePerms.isAllowedToSubscribeAsObserver() );
         accessRestrictForm.addInput( enableSubsObserver );

         if( Product.getFeatures().canRestrictAccessToFixDefect() ) {
                 restrictFixDefect = new InputBoolean("0", "No", "1", "Yes");
                 restrictFixDefect.setName("restrict-fix-defect");
                 restrictFixDefect.setTitle("Restrict access to fix defect");
                 restrictFixDefect.setEncodedHelpDoc(
                        "Should the system restrict the participants that can mark a defect fixed.  "
                        + "If set to Yes, only the creator of the defect and administrators will be "
                        + "able to mark a defect fixed.  Otherwise, all roles that are allowed to "
                        + "mark a defect fixed will have such a privilege." );
                 restrictFixDefect.setDefaultValue(engine.getSystemGlobals().getFixDefectRestricted());
                 accessRestrictForm.addInput(restrictFixDefect);
         }

        // Restrict access to create review
        allowCreateReviews = new InputBoolean( "0", "Group members only", "1", "Everyone");
        // Written on every Access Restrictions save without a guard.
        allowCreateReviews.setName("allow-create-reviews");
        allowCreateReviews.setTitle("Allow create review to");
        allowCreateReviews.setEncodedHelpDoc(
                "By default, every user can create a review.  If set to \"Group members only\", only users" +
                        " that belongs to a group other than \"All Users\" will be able create reviews.");
        // "0" limits review creation to members of a group other than All Users, and "1" allows
        // everyone.
        allowCreateReviews.setDefaultValue(engine.getSystemGlobals().getAllowCreateReviews());
        accessRestrictForm.addInput(allowCreateReviews);

        // Restrict access to review
         if( Product.getFeatures().canRestrictAccessToReviewContent() ) {
                 restrictReviewAccess = new InputSelect<ReviewAccess>();
                // Turns on the select's explanation display, shown alongside the review access
                // choices.
                restrictReviewAccess.setShowExplain( true );
                 // Only the review access modes the product supports are offered, not every
                 // ReviewAccess value.
                 restrictReviewAccess.addItems( Product.getSupportedReviewAccessSet() );
                 restrictReviewAccess.setName("restrict-review-access");
                 restrictReviewAccess.setTitle("Restrict access to review");
                 restrictReviewAccess.setEncodedHelpDoc(
                        "Restrict who can access a review, based on group membership and/or review " +
                        "participation." );

                 restrictReviewAccess.setDefaultValue(engine.getSystemGlobals().getReviewAccessRestricted());
                 accessRestrictForm.addInput(restrictReviewAccess);
         }

        // Restrict upload to review
         if( Product.getFeatures().canRestrictUploadToReviewContent() ) {
                 restrictReviewUpload = new InputBoolean("0", "No", "1", "Yes");
                 restrictReviewUpload.setName("restrict-review-Upload");
                 restrictReviewUpload.setTitle("Restrict uploads to / deletes from review");
                 restrictReviewUpload.setEncodedHelpDoc(
                        "By default, should the system restrict uploads to and deletes from reviews.  "
                        + "If set to Yes, only review creator, authors, and administrators will be "
                        + "able to upload files to or delete files from the review.  Otherwise, "
                        + "all participants will be able to upload to or delete from the review. "
                               + "This option can be overridden by the creator of the review.");
                 restrictReviewUpload.setDefaultValue(engine.getSystemGlobals().getReviewUploadRestricted());
                 accessRestrictForm.addInput(restrictReviewUpload);
         }

         // Built with only two labels, unlike the four-argument booleans elsewhere on this page.
         emailInviteEnabled = new InputBoolean("No", "Yes");
         emailInviteEnabled.setName("email_invite_enabled");
         emailInviteEnabled.setTitle("Allow invite by email?");
         emailInviteEnabled.setEncodedHelpDoc("Allow users to invite others using the email-regex configurable below?");
         emailInviteEnabled.setDefaultValue(engine.getSystemGlobals().getEmailInviteEnabled());
         accessRestrictForm.addInput(emailInviteEnabled);

        emailInviteRegex = new InputRegex();
        emailInviteRegex.setName("email-invite-regex");
        emailInviteRegex.setTitle("Restrict email invite");
        // Zero capture groups are set for this regex.
        emailInviteRegex.setNumGroups( 0 );
        emailInviteRegex.setEncodedHelpDoc(
                "To limit this feature to email addresses that can be invited to reviews, enter the regular expressions here. E.g. '.*@company.com'. To prevent emails from being sent through this feature, select 'No' for \"Allow Invite by Email\" above." );
        emailInviteRegex.setDefaultValue( engine.getSystemGlobals().getEmailInviteRegex());
        accessRestrictForm.addInput( emailInviteRegex );

        // Restrict archive for review
        restrictReviewArchiveAccess = new InputSelect<SystemGlobals.ReviewArchiveAccess>();
        // Created unconditionally, unlike the feature-gated access fields above.
        restrictReviewArchiveAccess.addItems( SystemGlobals.ReviewArchiveAccess.values() );
        restrictReviewArchiveAccess.setName("restrict-review-archive-access");
        restrictReviewArchiveAccess.setTitle("Allow archive to zip");
        restrictReviewArchiveAccess.setEncodedHelpDoc(
                "Restrict who can use review archive functionality, based on user role.");
        restrictReviewArchiveAccess.setDefaultValue(engine.getSystemGlobals().getReviewArchiveAccessRestricted());
        accessRestrictForm.addInput(restrictReviewArchiveAccess);

        allowToArchiveReviewInAnyPhase = new InputBoolean("N", "No", "Y", "Yes");
        // 596523 hours times 3600 is 2,147,482,800 seconds, just under Integer.MAX_VALUE
        // (2,147,483,647). 596524 hours would give 2,147,486,400 and overflow the int
        // multiplication in doAdminPageLoad.
        allowToArchiveReviewInAnyPhase.setName("allow_to_archive_review_in_any_phase");
        // Its help text limits archiving to completed, cancelled or rejected reviews when this is
        // off.
        allowToArchiveReviewInAnyPhase.setTitle("Allow archive to zip for open reviews");
        allowToArchiveReviewInAnyPhase.setEncodedHelpDoc("Should it be possible to archive a review in any phase."
                           + " " + "Otherwise only completed, cancelled or rejected reviews can be archived.");
        allowToArchiveReviewInAnyPhase.setDefaultValue(engine.getSystemGlobals().getAllowToArchiveReviewInAnyPhase());
        accessRestrictForm.addInput(allowToArchiveReviewInAnyPhase);
        
        allowDuplicateGroupName = new InputBoolean("N", "Don't Allow", "Y", "Allow");
        allowDuplicateGroupName.setName("allowDuplicateGroupName");
        allowDuplicateGroupName.setTitle("Allow duplicate group names");
        allowDuplicateGroupName
                                    .setEncodedHelpDoc("Should it be possible to have two or more groups with the same name.");
        // The default is read from getAllowDuplicateGroupNames().
        allowDuplicateGroupName.setDefaultValue(engine.getSystemGlobals().getAllowDuplicateGroupNames());
        accessRestrictForm.addInput(allowDuplicateGroupName);
        
        // Here true ("Y") means the more restrictive choice, Administrator only.
        allowEditDisplayName = new InputBoolean("N", "Everyone", "Y", "Administrator only");
        allowEditDisplayName.setName("allowEditDisplayName");
        allowEditDisplayName.setTitle("Allow to edit user's display names");
        allowEditDisplayName.setEncodedHelpDoc("Restrict who can edit users Display name in Settings/Account.");
        allowEditDisplayName.setDefaultValue(engine.getSystemGlobals().getAllowEditDisplayNames());
        accessRestrictForm.addInput(allowEditDisplayName);
        //Add form.
         addForm( accessRestrictForm );
         // Access Restrictions is always the third tab added, index 2.
         systemTabControl.addTab( new SettingsFormTab(
            ACCESS_RESTRICT_TOKEN,
            "Access Restrictions",
            "Access Restrictions",
            new Form[]{accessRestrictForm},
            AdminSystem.this ) );
    }

    /**
     * Sets the {@link SystemGlobals} values for the FunFacts.
     * @param newCustomFunFactBlob A newline delimited User FunFact String
     * for the new user fun fact values.
     */
    private void setCustomFunFactsAsTextBlob( final String newCustomFunFactBlob ) {
        // Hands every line of the blob to FunFact.setAllFunFactsPlainText. Null-safety of the
        // split is left to Strings.breakIntoLines.
        FunFact.setAllFunFactsPlainText( getEngine(), Strings.breakIntoLines( newCustomFunFactBlob ) );
    }

    /**
     * @see #setCustomFunFactsAsTextBlob(String)
     */
    private String getCustomFunFactsAsTextBlob() {
        // Joined with SystemUtils.LINE_SEPARATOR, so the text area shows one fact per line.
        return StringUtils.join( FunFact.getFunFactsPlainText( getEngine() ), SystemUtils.LINE_SEPARATOR );
    }

    /**
     * Stores the fields of whichever tab was submitted and then saves. Every path shown returns
     * null, and a rejected combination is reported through appendError.
     */
    @Override
    public Controller doAdminPageLoad( final boolean fillFormSuccessful )
            throws CollabAdminChangeException {
        AbstractTab submittedTab = null;
        // Counts the tabs before the submitted one. Example: with no e-signature tab and no LDAP
        // tab, the tabs are Settings 0, Display 1, Access 2, Review 3, Bug-Tracking 4, External
        // Clients 5 and File Types 6, so an External Clients submission gives 5.
        int tabIndex = 0;
        final List<AbstractTab> tabs = systemTabControl.getTabs();

        // Only the first submitted tab is handled. tabIndex is its position in getTabs(), which
        // holds only the tabs whose feature checks passed in doInit, so the index is valid for
        // setActiveTabIndex.
        for( final AbstractTab tab : tabs )
        {
            // Every tab this class adds is a SettingsFormTab. A tab of any other type added to
            // systemTabControl would fail this cast.
            if( ( (SettingsFormTab)tab ).wasSubmitted() )
            {
                submittedTab = tab;
                break;
            }

            // Incremented only for tabs that were not submitted, so tabIndex stops at the
            // submitted tab.
            tabIndex++;
         }

        // If the no tab was submitted then return immediately
        if( submittedTab == null )
        {
            // No submitted tab means a plain page load. Nothing is written or saved, and
            // activeTabIndex keeps its value for print.
            return ( null );
         }

        // Store the tab index so that the correct tab will be shown when this
        // method returns
        activeTabIndex = tabIndex;

        // Only the electronic-signature branch sets this, and only when the enable status or the
        // role set actually changes.
        boolean refreshViews = false;

        SystemGlobals systemGlobals = engine.getSystemGlobals();

         // The branches are tried in order and the first matching token wins. Each branch reads
         // only its own tab's inputs.
         if (SETTINGS_TOKEN.equalsIgnoreCase(submittedTab.getToken()))
         {
            // Each optional field is null when its feature check failed in createSettingsTab. The
            // setter is then skipped and the stored value kept.
            if ( externalUrl != null )              systemGlobals.setUrlExternal( externalUrl.getValue() );
            if ( systemWideMessageText != null )          systemGlobals.setSystemWideMessage( systemWideMessageText.getValue() );
            // One dashboard link per line. Blank and extra lines are handled by
            // Strings.breakIntoLines.
            if ( extraDashboardLinks != null )           systemGlobals.setExtraDashboardLinks( Strings.breakIntoLines(extraDashboardLinks.getValue() ) );
            if ( funFactsAutoEnabled != null )          systemGlobals.setFunFactsAutoEnabled( funFactsAutoEnabled.getValueBoolean() );
            // funFactsText and sendingUsageStatistics are always created by createSettingsTab, so
            // they need no null check.
            setCustomFunFactsAsTextBlob(                  funFactsText.getValue());
            // Stored with the other Settings values. Per its help text, the server must restart
            // before a change applies.
            systemGlobals.setSendingUsageStatistics( sendingUsageStatistics.getValueBoolean() );
         }
        else if( DISPLAY_TOKEN.equalsIgnoreCase( submittedTab.getToken() ) )
        {
            // Both fields are always created on the Display tab, so they are written unguarded.
            systemGlobals.setCompanyName( company.getValue() );
            systemGlobals.setUserLoginPromptText( userLoginPromptText.getValue() );

            // createUserOnLogin is null when the feature is off. A missing boolean, possible for
            // the read-only optional field, leaves the stored value unchanged.
            if( createUserOnLogin != null && createUserOnLogin.getValueBoolean() != null ) {
                engine.getSystemGlobals().setShowCreateUserOnFrontPage( createUserOnLogin.getValueBoolean() );
            }

            // The fallbacks 4, 15 and 2 are used only when no integer can be read. The ranges
            // 1-80, 5-600 and 2-8 are those declared on the inputs.
            engine.getSystemGlobals().setDefaultTabWidth( defaultTabWidth.getIntValue( 4 ) );
            // Each value is read through getIntValue with its fallback and written straight to
            // SystemGlobals.
            engine.getSystemGlobals().setMinimumRefreshInterval( refreshInterval.getIntValue( 15 ) );
            engine.getSystemGlobals().setMinimumAbbreviationLength( minAbbrevLength.getIntValue( 2 ) );

            if( defectLabelSingular != null )
                engine.getSystemGlobals().setDefectLabelSingular( defectLabelSingular.getValue() );

            if( defectsLabelPlural != null )
                engine.getSystemGlobals().setDefectsLabelPlural( defectsLabelPlural.getValue() );

            if( groupLabelSingular != null )
                engine.getSystemGlobals().setGroupLabelSingular( groupLabelSingular.getValue() );

            if( groupsLabelPlural != null )
                engine.getSystemGlobals().setGroupsLabelPlural( groupsLabelPlural.getValue() );
            
            // Both Display booleans are always created and written on every Display save.
            engine.getSystemGlobals().setCompactView( compactView.getValueBoolean() );
            engine.getSystemGlobals().setAllowMovingComments( allowMovingComments.getValueBoolean() );

            // The logo selectors exist only under this same feature check, so they would be null
            // here without it.
            if( Product.getFeatures().supportsCompanyLogo() ) {
                // Each selector's display choice is stored as its own show flag, login and home
                // separately.
                systemGlobals.setShowCompanyLoginLogo( companyLoginLogoSelector.isDisplayLogoSelected() );
                systemGlobals.setShowCompanyLogo( companyHomeLogoSelector.isDisplayLogoSelected() );

                // The images are written after the show flags are set. Each selector saves to its
                // own path from ImageServiceServlet.
                companyLoginLogoSelector.saveSelectedImage( ImageServiceServlet.getLoginLogoImagePath() );
                companyHomeLogoSelector.saveSelectedImage( ImageServiceServlet.getHomeLogoImagePath() );
            }

            systemGlobals.setShowActiveUsers( showActiveUsersList.getValueBoolean() );
            systemGlobals.setEnableMarkdownComments( enableMarkdownComments.getValueBoolean() );
            systemGlobals.setEnableMissedFontWarnings( enableMissedFontWarnings.getValueBoolean() );
            systemGlobals.setEnableEditableComments( enableEditableComments.getValueBoolean() );
            
            // webUIThemeComboBox is created only under this check, so the same condition guards
            // its use here.
            if( Product.getFeatures().supportsWebUIThemes() ) { 
                IWebUIThemesManager webUIThemesManager = engine.getWebUIThemesManager();
                String defaultThemeKey = webUIThemeComboBox.getValue();
                // The value is a theme key, because each DropDownItem is built with the key as its
                // value and the title as its label.
                webUIThemesManager.setDefaultThemeKey( defaultThemeKey );
            }
            
            // Written last in the Display branch, after the theme key.
            systemGlobals.setShowUsageLicenseListWhenAccessDenied( showUsageLicenseListWhenAccessDenied.getValueBoolean() );
        }
        else if( ACCESS_RESTRICT_TOKEN.equalsIgnoreCase( submittedTab.getToken() ) )
        {
            // Each access field guarded here is null when its feature check failed in
            // createAccessRestrictionsTab.
            if( showSystemDumpToUsers != null )
            {
                systemGlobals.setShowSystemDumpToUsers( showSystemDumpToUsers.getValueBoolean() );
            }
            
            if( inputSubscriptionsAccess != null )
            {
                SystemGlobals.SubscriptionsAccess subscriptionsAccess = inputSubscriptionsAccess.getValueItem();
                systemGlobals.setSubscriptionsAccess( subscriptionsAccess );
            }

            // Read here only for the compatibility check below. The same select is read again
            // further down when its value is stored.
            ReviewAccess reviewAccess = (restrictReviewAccess == null) ? null : restrictReviewAccess.getValueItem();

            SystemGlobals.SubscriptionsMode subscriptionsMode =
                (inputSubscriptionsMode == null) ? null : inputSubscriptionsMode.getValueItem();

            // Mandatory subscription modes are allowed only when review access is ANYONE,
            // PARTICIPANTS or null (the select is not shown on this product). Every other access
            // value is group-based, so the whole tab is rejected with an error. The check runs
            // after the system dump flag and subscriptions access have been written to
            // systemGlobals, but before the subscription mode and the remaining fields. The early
            // return also skips engine.saveAll() at the end of this method.
            if ( (subscriptionsMode == SystemGlobals.SubscriptionsMode.MANDATORY
                    || subscriptionsMode == SystemGlobals.SubscriptionsMode.MANDATORY_ALLOW_ROLE_CHANGE )
                    && reviewAccess != null
                    && reviewAccess != ReviewAccess.ANYONE
                    && reviewAccess != ReviewAccess.PARTICIPANTS  ) {

                appendError( "Mandatory subscriptions cannot be used with group-based review access restrictions" );
                // activeTabIndex was already set to this tab, so print reopens Access Restrictions
                // with the error.
                return null;
            }

            // The mode is stored only after it has passed the group-access check above.
            if( inputSubscriptionsMode != null )
            {
                // Reads the select again rather than reusing subscriptionsMode. Both reads come
                // from the same submitted value.
                systemGlobals.setSubscriptionsMode( inputSubscriptionsMode.getValueItem() );
            }

            // The three role permissions are always written together, all taken from fields that
            // are always created.
            systemGlobals.setSubscriptionRolePermissions(
                    enableSubsModerator.getValueBoolean(),
                    enableSubsReviewer.getValueBoolean(),
                    enableSubsObserver.getValueBoolean() );

            if( restrictFixDefect != null )
            {
                systemGlobals.setFixDefectRestricted( restrictFixDefect.getValueBoolean() );
            }
            
            // allowCreateReviews, the email invite pair and allowToArchiveReviewInAnyPhase are
            // always created and written unguarded.
            systemGlobals.setAllowCreateReviews( allowCreateReviews.getValueBoolean() );

            if( restrictReviewAccess != null )
            {
                systemGlobals.setReviewAccessRestricted( restrictReviewAccess.getValueItem() );
            }

            if( restrictReviewUpload != null )
            {
                systemGlobals.setReviewUploadRestricted( restrictReviewUpload.getValueBoolean() );
            }

            systemGlobals.setIsEmailInviteEnabled( emailInviteEnabled.getValueBoolean() );
            // The regex text is stored as getValue() returns it, separate from the enable flag
            // above.
            systemGlobals.setEmailInviteRegex( emailInviteRegex.getValue() );


            if( restrictWebDebug != null )
            {
                systemGlobals.setShowWebDebugToUsers( restrictWebDebug.getValueBoolean() );
            }

            // Re-checks supportsReports instead of testing for null, because showReportsAccess is
            // created under that same check.
            if( Product.getFeatures().supportsReports() ) {
                systemGlobals.setShowReportsAccess( showReportsAccess.getValueItem() );
            }

            if( restrictReviewArchiveAccess != null )
            {
                systemGlobals.setReviewArchiveAccessRestricted( restrictReviewArchiveAccess.getValueItem() );
            }
            
            systemGlobals.setAllowToArchiveReviewInAnyPhase( allowToArchiveReviewInAnyPhase.getValueBoolean() );
            
            if( allowDuplicateGroupName != null ) {
                systemGlobals.setAllowDuplicateGroupNames( allowDuplicateGroupName.getValueBoolean() );
            }
            
            if( allowEditDisplayName != null ) {
                systemGlobals.setAllowEditDisplayNames( allowEditDisplayName.getValueBoolean() );
            }
        }
		else if( LDAP_CONFIG_TOKEN.equalsIgnoreCase(submittedTab.getToken()) ) {
			// All ten LDAP values are written on every LDAP save, whether or not mapping is
			// enabled.
			systemGlobals.setLdapDisplayName(ldapDisplayNameMapping.getValue());
			systemGlobals.setLdapFirstName(ldapFirstNameMapping.getValue());
			systemGlobals.setLdapLastName(ldapLastNameMapping.getValue());
			systemGlobals.setLdapPhone(ldapPhoneMapping.getValue());
			systemGlobals.setLdapDepartment(ldapDepartmentMapping.getValue());
			systemGlobals.setLdapEmail(ldapEmailMapping.getValue());
			systemGlobals.setEnableLdapGroupSynchronize(this.enableLdapGroupSynchronize.getValueBoolean());
			systemGlobals.setEnableLdapNewGroupCreation(this.enableNewLdapGroupCreation.getValueBoolean());
			systemGlobals.setEnableLdapMapping(this.enableLdapMapping.getValueBoolean());
			systemGlobals.setGroupCreationFilter(this.ldapGroupCreationFilter.getValue());
		}          
        else if( REVIEW_PROCESS_TOKEN.equalsIgnoreCase( submittedTab.getToken() ) )
        {
            // The Review Process branch writes the always-created fields directly and guards the
            // feature-gated ones below.
            systemGlobals.setAllowSysadminReviews( allowSysadminReviews.getValueBoolean() );
            systemGlobals.setAllowMarkAllRead( allowMarkAllRead.getValueBoolean() );

            engine.getSystemGlobals().setAllowSysadminReviews( allowSysadminReviews.getValueBoolean() );
            engine.getSystemGlobals().setAllowMarkAllRead( allowMarkAllRead.getValueBoolean() );

            // Both flags come from inputs always created in createReviewProcessTab.
            systemGlobals.setAllowEditReviewDetailsAfterComplete( allowReviewEditAfterComplete.getValueBoolean() );
            systemGlobals.setCreateReviewCommitActionItem( createReviewCommitActionItem.getValueBoolean() );

            systemGlobals.setAllowReopenReviews( allowReopenReviews.getValueBoolean() );
            systemGlobals.setAllowDeleteReviews( allowDeleteReviews.getValueBoolean() );
            // The participant reject flag is written only when its field exists.
            if ( allowRejectReviews != null )
                systemGlobals.setAllowParticipantRejectReviews( allowRejectReviews.getValueBoolean() );

            // reviewDeadlineDefault and showMetrics are created only when their features are
            // supported, hence the null checks.
            if( reviewDeadlineDefault != null )
            {
                // Zero is the fallback when no integer can be read, which by the field's help text
                // means no deadline prompt.
                systemGlobals.setReviewDeadlineDefault( reviewDeadlineDefault.getIntValue( 0 ) );
            }

            if( showMetrics != null )
            {
                systemGlobals.setCollectMetrics( showMetrics.getValueBoolean() );
            }

            // Each line of the text area becomes one charset name.
            systemGlobals.setDiffCharsets( Strings.breakIntoLines( diffCharsets.getValue() ) );

            systemGlobals.setReviewRejectReasonDescription( reviewRejectReasonDescription.getValue() );
            // Reject reasons are stored one per line. The description above is a single field.
            systemGlobals.setReviewRejectReasons( Strings.breakIntoLines( reviewRejectReasons.getValue() ) );

            systemGlobals.setEnableUserFileActivityLog( enableUserFileActivityLog.getValueBoolean() );

            systemGlobals.setMovePullRequestReviewToInspection( movePullRequestReviewToInspection.getValueBoolean() );
            
            // Unlike the two selects after it, this flag is written without a null check.
            engine.getSystemGlobals().setHidedFilesChangesPolicy( hidedFilesChangesPolicy.getValueBoolean() );

            if( inputHideFilesAllowedRole != null )
            {
                // The chosen role constant is written through engine.getSystemGlobals(), like the
                // phase below.
                SystemGlobals.HideFilesAllowedRole hideFilesAllowedRole = inputHideFilesAllowedRole.getValueItem();
                engine.getSystemGlobals().setHideFilesAllowedRole( hideFilesAllowedRole );
            }
            if( inputHideFilesAllowedPhase != null )
            {
                SystemGlobals.HideFilesAllowedPhase hideFilesAllowedPhase = inputHideFilesAllowedPhase.getValueItem();
                engine.getSystemGlobals().setHideFilesAllowedPhase( hideFilesAllowedPhase );
            }
        }
        else if( ELECTRONIC_SIGNATURE_TOKEN.equalsIgnoreCase( submittedTab.getToken() ) )
        {
            // Mirrors the check in createElectronicSignaturesTab, so the e-signature inputs are
            // read only when they were built.
            if (Product.getFeatures().supportsElectronicSignatures())
            {
                //Save the enable dropdown status
                if (eSigsInputEnableStatus.getValueItem() != systemGlobals.getESignatureEnableStatus())
                {
                    refreshViews = true;
                    systemGlobals.setESignatureEnableStatus(eSigsInputEnableStatus.getValueItem());
                }
                //Save the role multi-select
                Set<SystemGlobals.ESigRole> roles = eSigsInputSelectRoles.getSelectedItems();
                // Set equality ignores order, so submitting the same roles again neither writes
                // them nor refreshes views.
                if (!systemGlobals.getESigRoles().equals(roles))
                {
                    refreshViews = true;
                    // The submitted set is stored only when it differs from the stored one.
                    systemGlobals.setESigsRoles(roles);
                }
                //Save the text fields
                systemGlobals.setESigsSignPrompt( eSigsInputSignPrompt.getValue() );
                systemGlobals.setESigsDeclinePrompt( eSigsInputDeclinePrompt.getValue() );
            }
        }
        else if( BUG_TRACK_INTEGRATION_TOKEN.equalsIgnoreCase( submittedTab.getToken() ) )
        {
            // Stored exactly as entered. The field allows up to 255 characters.
            systemGlobals.setBugCreateUrl( createBugUrl.getValue() );
        }
        else if( EXTERNAL_CLIENTS_TOKEN.equalsIgnoreCase( submittedTab.getToken() ) )
        {
            // The installer link is stored from getValue(), up to its 255-character limit.
            systemGlobals.setClientInstallerLink( clientInstallerUrl.getValue() );
            // Falls back to 0 only when no integer can be read. The field range bounds any value
            // that is read.
            systemGlobals.setMinimumJavaClientBuild( minJavaClientBuild.getIntValue( 0 ) );
            // Hours are turned back into seconds. The field maximum of 596523 keeps this product
            // inside int range. A missing value falls back to 0, which the help text describes as
            // the 30-day validity.
            systemGlobals.setLoginTicketTtlSeconds( loginTicketTtlHours.getIntValue( 0 ) * 3600 );
            // Both cookie flags are written on every External Clients save.
            systemGlobals.setClearCookiesOnSessionEnd( clearCookiesOnSessionTermination.getValueBoolean() );
            systemGlobals.setSecureAuthenticationCookies( secureAuthentictionCookies.getValueBoolean() );
        }
        else if ( FILE_TYPES_TOKEN.equalsIgnoreCase( submittedTab.getToken() ) )
        {
            // Pattern lists are stored as the comma-separated text typed by the administrator, not
            // split into lines.
            systemGlobals.setBinaryFilePatterns( binaryFilePatterns.getValue() );
            // Each list is stored separately, in the order binary, restricted, image, text.
            systemGlobals.setRestrictedFilePatterns( restrictedFilePatterns.getValue() );
            systemGlobals.setImageFilePatterns( imageFilePatterns.getValue() );
            systemGlobals.setTextFilePatterns( textFilePatterns.getValue() );
        }

        // Reached by every tab branch, and also when a submitted token matches none of them. The
        // mandatory-subscription check is the only path shown that returns before this.
        engine.saveAll();
        // Set only in the e-signature branch, so other tabs save without rebuilding views.
        if ( refreshViews )
        {
            // Runs after saveAll, so views are rebuilt from the persisted e-signature status and
            // roles.
            engine.refreshViews();
        }

        return null;

    }

    /**
     * Prints the scripts the tab forms call at run time into the page header.
     */
    @Override
    public void emitPageSpecificHeaders( final HtmlWriter out )
         throws IOException {
        // The logo scripts are needed only when the logo selectors are built, which happens under
        // the same feature check.
        if( Product.getFeatures().supportsCompanyLogo() ) {
            // Prints the scripts the logo selectors use.
            LogoImageSelector.printLogoImageScripts( out );
        }

         // Always emitted, because the diffCharsets help text on the Review Process tab links to
         // showCharsets().
         emitShowCharsetsScript(out);
    }

    /**
     * Defines the global showCharsets() that the help link on the diffCharsets field calls. The
     * list holds every charset name this JVM reports.
     */
    private void emitShowCharsetsScript( final HtmlWriter out )
            throws IOException {
        // availableCharsets returns a sorted map, so the names appear in a stable alphabetical
        // order.
        final Set<String> charsets = Charset.availableCharsets().keySet();
        // 300 is only the initial capacity. The builder grows with the number of charsets.
        final StringBuilder supportedCharacterSets = new StringBuilder( 300 );
        supportedCharacterSets.append( "The following character sets are supported: <br>" );
        // In the source, \\\" emits \" into the page, so the attribute quotes survive inside the
        // double-quoted JavaScript string passed to the alert.
        supportedCharacterSets.append( "<textarea cols=\\\"40\\\" rows=\\\"10\\\" readonly=\\\"true\\\">" );
        for (final String cs : charsets) {
         // "\\n" emits a backslash and n, which JavaScript turns into a newline inside the
         // textarea: one charset name per line.
         supportedCharacterSets.append( cs ).append( "\\n" );
        }
        supportedCharacterSets.append( "</textarea>" );
        
        // showCharsets is assigned without var, so it becomes a global function the help link's
        // onclick can call.
        out.printJavaScriptStart();
        out.print( "showCharsets = function() {" );
        // Ext.MessageBox.alert shows the built HTML in a dialog titled Supported Character Sets.
        out.print( "  Ext.MessageBox.alert( 'Supported Character Sets', \"" + supportedCharacterSets.toString() + "\" );" );
        out.print( "}" );
        out.printJavaScriptEnd();
    }

    /**
     * Renders the page using activeTabIndex, the value set by doAdminPageLoad.
     */
    @Override
    protected void print( final Wizard wizard, final HtmlWriter out )
        throws IOException, CollabException
    {
         // The saved tab is shown once. Resetting to 0 means the next render without a submission
         // opens the first tab.
         systemTabControl.setActiveTabIndex(activeTabIndex);
         activeTabIndex = 0;

         // Print the tab control
         systemTabControl.emit(out);
    }

    /**
     * Matches the whole string against URL_CHECK_REGEX. Null and empty input give false without
     * compiling the pattern.
     */
    static boolean isCorrectURLFormat(final String url) {
        // Both null and empty input return false here.
        if (url == null || url.isEmpty()) {
            return false;
        } else {
            try {
                // The pattern is compiled on every call from URL_CHECK_REGEX, and matches()
                // requires the whole string to match, not a substring.
                final Pattern pattern = Pattern.compile(URL_CHECK_REGEX);
                final Matcher matcher = pattern.matcher(url);
                
                return matcher.matches();
            } catch (final RuntimeException ex) {
                // Any RuntimeException from compiling or matching is logged at debug level, and
                // the caller only sees false.
                log.debug(ex.getMessage());
                return false;
            }
        }
    }

    /**
     * Checks the format of provided certificate and checks if it's valid.
     * 
     * @param certificate X509Certificate to check.
     * 
     * @return {@code true} if certificate is correct and valid and {@code false} otherwise.
     */
    static boolean isCorrectX509CertificateFormat( final String certificate ) {
        // Null or empty text returns false instead of reaching the certificate parser.
        if( certificate == null || certificate.isEmpty() ) {
            return false;
        }
        else {
            try {
                // The factory is created on each call. An unavailable X.509 type would raise
                // CertificateException, which is caught below.
                final CertificateFactory fact = CertificateFactory.getInstance( "X.509" );
                final String beginHeader = "-----BEGIN CERTIFICATE-----";
                final String endHeader = "-----END CERTIFICATE-----";
                final StringBuilder stringBuilder = new StringBuilder();

                // PEM markers are added only when missing, so both a bare Base64 body and full PEM
                // text are accepted. The newlines keep each marker on its own line.
                if( ! certificate.startsWith( beginHeader ) ) {
                    stringBuilder.append( beginHeader );
                    stringBuilder.append( "\n" );
                }

                // Example: a bare Base64 body becomes the BEGIN line, a newline, the body, a
                // newline and the END line. Full PEM text passes through unchanged.
                stringBuilder.append( certificate );

                if( ! certificate.endsWith( endHeader ) ) {
                    stringBuilder.append( "\n" );
                    stringBuilder.append( endHeader );
                }

                // The text is parsed from UTF-8 bytes. Text that does not parse makes
                // generateCertificate throw CertificateException, which is reported as false
                // below.
                final X509Certificate x509 = (X509Certificate)fact.generateCertificate(
                        new ByteArrayInputStream(
                            stringBuilder.toString().getBytes( StandardCharsets.UTF_8 ) ) );
                // Compares against the current time. CertificateExpiredException and
                // CertificateNotYetValidException both extend CertificateException, so an expired
                // or not-yet-valid certificate returns false rather than throwing.
                x509.checkValidity();
                // Reached only when the text parsed as a certificate and checkValidity did not
                // throw.
                return true;
            }
            catch( final CertificateException ex ) {
                // Only the exception message is logged at debug level. The caller sees false for
                // any parse or validity failure.
                log.debug( ex.getMessage() );
                return false;
            }
        }
    }

    /**
     * Checks if the given string consists of string data for custom fun facts, i.e. strings which can be displayed on
     * the home page. Returns an error if any string is longer than 255 characters, otherwise returns null. 
     * 
     * @param text String to check.
     * @return Error message or null.
     */
   static String getValidationErrorForFunFactsTextBlob( final String text )
   {
      // Null and empty text are accepted, since having no custom facts is valid.
      if ( StringUtils.isEmpty( text ) )
      {
         // Returns before splitting, so breakIntoLines is never called on empty input.
         return null;
      }
      
      // Lines are numbered from 1, and only the first over-long line is reported. A 300-character
      // second line gives "Custom fun facts can be at most 255 characters; you supplied 300
      // characters on line #2." Length is String.length(), so it counts UTF-16 chars.
      int lineCounter = 0;
      // What counts as a line is left to Strings.breakIntoLines, and lineCounter numbers exactly
      // the lines it returns.
      for( final String line : Strings.breakIntoLines( text ) )
      {
         ++lineCounter;
         
         // Exactly 255 characters passes. 256 is the first length rejected.
         if ( line.length() > 255 )
         {
            return String.format(
                  "Custom fun facts can be at most %1$d characters; you supplied %2$d characters on line #%3$d.",
                  255, line.length(), lineCounter );
         }
      }
      
      return null;
   }

   /**
    * Rejects custom labels that collide, ignoring case, with SystemGlobals.COLLAB_KEYWORDS, while
    * still allowing the label's own default word. The validator built with "Group" removes "group"
    * from the set, so "GROUP" passes for the singular group label but any other listed keyword is
    * refused.
    */
   private static class CustomLabelInputValidator implements IInputValidator {
        /**
         * The label's own default word as given. validate lower-cases it before removing it from
         * the keyword copy.
         */
        private final String defaultValue;

        public CustomLabelInputValidator( final String defaultValue ) {
            this.defaultValue = defaultValue;
        }

        /**
         * Returns null to accept the input, or a message naming the reserved word.
         */
        public String validate( final String input ) {
            // A fresh copy on every call, so removing the default word never alters the shared
            // COLLAB_KEYWORDS set.
            final Set<String> invalidValues = new HashSet<>( SystemGlobals.COLLAB_KEYWORDS );
            // Lower-cased to match the lower-cased input below, so "Group" removes "group".
            invalidValues.remove( defaultValue.toLowerCase() );

            // The lookup uses the lower-cased input, while the error message quotes the input as
            // it was typed.
            if ( invalidValues.contains( input.toLowerCase() ) )
                return "'" + input + "' is a reserved word";

            return null;
        }
   }

   /**
    * Shared logger for the static checks, which log failures at debug level.
    */
   public static final Log log = LogFactory.getLog( AdminSystem.class );
}
