/*
 * Gathers the server, licence, product and permission settings the web client reads into one
 * mutable bean sent over RPC. The server creates it with the public constructor and calls the
 * setters it needs; readers go through the IUnversionedClientSystemGlobals getters. Nothing
 * enforces that every setter is called. An unset reference stays null, an unset boolean false,
 * defaultTabWidth 0 and eSignatureEnableStatus the null character, so readers must allow for those
 * values. Several setter names differ from their getter names; these pairs are noted where they
 * occur.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;
import java.util.ArrayList;

import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.ccollab.datamodel.client.unversioned.IScmConfig;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;

/**
 * The settings of the server and the product that the web client needs; the server fills them in
 * through the setters.
 */
public class DMUnversionedClientSystemGlobals implements IUnversionedClientSystemGlobals, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The logged-in user; null unless setSelf stored one.
	 */
	private DMSelfUser self;
	/**
	 * Product naming and branding strings, each returned exactly as set.
	 */
	private String productName;
	private String productPrimaryName;
	private String productSecondaryName;
	private String productStyleName;
	private String productVersionNumber;
	private String productBuildDescription;
	/**
	 * Held as text, with no parsing here.
	 */
	private String productCopyrightYears;
	private String favoritesIconPath;
	/**
	 * Company details; none of them are validated or parsed here.
	 */
	private String companyUrl;
	private String companyLegalName;
	private String companyKey;
	/**
	 * A date held as a plain string; nothing here parses or compares it.
	 */
	private String supportUntilDate;
	private String licenseStatusMessage;
	/**
	 * Read through productReceivesSupport and productSupportsInProductManual, not through is-style
	 * getters.
	 */
	private boolean receivesSupport;
	private boolean supportsInProductManual;
	/**
	 * Both are free text, and null unless a value was set.
	 */
	private String systemWideMessage;
	private String systemWideWarnings;
	/**
	 * An enum value, null until set.
	 */
	private DatabaseDialectType databaseDialectType;
	private boolean compactView;
	/**
	 * The flag is set through setSsoEnabled but read through isSSOEnabled. The redirect URL
	 * likewise pairs setSsoLogoutRedirectURL with getSSOLogoutRedirectURL.
	 */
	private boolean ssoEnabled;
	private String ssoLogoutRedirectURL;
	/**
	 * Permission flags read as hasReportsAccess, showAdminMenu and showSystemDump, and set through
	 * setReportsAccess, setAdminMenu and setSystemDump.
	 */
	private boolean reportsAccess;
	private boolean adminMenu;
	private boolean systemDump;
	/**
	 * Configurable wording. Each form is stored separately, so nothing here derives the plural or
	 * capitalized form from another.
	 */
	private String defectLabelSingularCapitalized;
	private String defectsLabelPlural;
	private String defectsLabelPluralCapitalized;
	private String groupLabelSingular;
	private boolean emailInviteEnabled;
	/**
	 * Kept as an uncompiled string; a bad pattern is not detected here.
	 */
	private String emailInviteRegex;
	/**
	 * Null until set; the getter returns the enum value unchanged.
	 */
	private PagedImageDiffZoomLevel diffViewerDefaultScale;
	/**
	 * Read through getEnableUserFileActivityLog and getAllowMarkAllRead, which are get-style
	 * getters for booleans.
	 */
	private boolean enableUserFileActivityLog;
	private boolean allowMarkAllRead;
	/**
	 * 0 when never set; no range is checked.
	 */
	private int defaultTabWidth;
	/**
	 * Charset names as strings, returned as the same list object.
	 */
	private ArrayList<String> textDiffCharsets;
	private String externalUrl;
	private String iframeTargetOrigin;
	/**
	 * A template string returned as set; nothing here fills in placeholders.
	 */
	private String createBugUrlTemplate;
	/**
	 * Free text; this class attaches no meaning to null or empty.
	 */
	private String whyNotAllowedToCreateReview;
	private boolean deadlineEnabled;
	private String communityPageURL;
	/**
	 * The configured URL and the default URL are kept side by side; no fallback from one to the
	 * other happens here.
	 */
	private String defaultCommunityPageURL;
	/**
	 * Read through canDisableCommunityPage and set through setCommunityPageDisableable.
	 */
	private boolean communityPageDisableable;
	private boolean communityPageEnabled;
	/**
	 * Declared with the interface type, so any IScmConfig implementation, such as DMScmConfig, may
	 * be stored.
	 */
	private ArrayList<IScmConfig> scmConfigs;
	/**
	 * Feature flags. urlUploadSupported is read as supportsURLUpload, and the archive, checklist
	 * and workflow flags as supportsArchiveToZip, supportsChecklists and
	 * supportsMultipleWorkflows.
	 */
	private boolean urlUploadSupported;
	private boolean simulinkEnabled;
	private boolean archiveToZipSupported;
	private boolean checklistsSupported;
	private boolean multipleWorkflowsSupported;
	private boolean memberOfGroups;
	/**
	 * A char rather than a boolean, so it can hold more than two states; until set it is the null
	 * character.
	 */
	private char eSignatureEnableStatus;
	/**
	 * Kept apart from eSignatureEnableStatus; nothing here keeps the two consistent.
	 */
	private boolean eSigsEnabled;
	/**
	 * Restriction flags; nothing here ties restricted to restrictable, so both may be set
	 * independently.
	 */
	private boolean reviewUploadRestricted;
	private boolean reviewUploadRestrictable;
	private boolean reviewAccessRestrictable;
	/**
	 * List of ReviewAccess values, null until set.
	 */
	private ArrayList<ReviewAccess> allowedReviewSpecificAccess;

	/** Empty values; the setters fill them in. */
	public DMUnversionedClientSystemGlobals()
	{
	}

	/**
	 * The getters below return fields as stored, with no defaults and no copies.
	 */
	@Override
	public DMSelfUser getSelf()
	{
		return self;
	}

	@Override
	public String getProductName()
	{
		return productName;
	}

	@Override
	public String getProductPrimaryName()
	{
		return productPrimaryName;
	}

	@Override
	public String getProductSecondaryName()
	{
		return productSecondaryName;
	}

	@Override
	public String getProductStyleName()
	{
		return productStyleName;
	}

	@Override
	public String getProductVersionNumber()
	{
		return productVersionNumber;
	}

	@Override
	public String getProductBuildDescription()
	{
		return productBuildDescription;
	}

	@Override
	public String getProductCopyrightYears()
	{
		return productCopyrightYears;
	}

	@Override
	public String getFavoritesIconPath()
	{
		return favoritesIconPath;
	}

	@Override
	public String getCompanyUrl()
	{
		return companyUrl;
	}

	@Override
	public String getCompanyLegalName()
	{
		return companyLegalName;
	}

	@Override
	public String getCompanyKey()
	{
		return companyKey;
	}

	@Override
	public String getSupportUntilDate()
	{
		return supportUntilDate;
	}

	@Override
	public String getLicenseStatusMessage()
	{
		return licenseStatusMessage;
	}

	@Override
	public boolean productReceivesSupport()
	{
		return receivesSupport;
	}

	@Override
	public boolean productSupportsInProductManual()
	{
		return supportsInProductManual;
	}

	@Override
	public String getSystemWideMessage()
	{
		return systemWideMessage;
	}

	@Override
	public String getSystemWideWarnings()
	{
		return systemWideWarnings;
	}

	@Override
	public DatabaseDialectType getDatabaseDialectType()
	{
		return databaseDialectType;
	}

	@Override
	public boolean isCompactView()
	{
		return compactView;
	}

	/**
	 * Returns ssoEnabled. The SSO-capitalized name comes from the interface, while the field and
	 * setter use Sso.
	 */
	@Override
	public boolean isSSOEnabled()
	{
		return ssoEnabled;
	}

	@Override
	public String getSSOLogoutRedirectURL()
	{
		return ssoLogoutRedirectURL;
	}

	@Override
	public boolean hasReportsAccess()
	{
		return reportsAccess;
	}

	/**
	 * Both answer from plain fields the server set; nothing here rechecks the user's role.
	 */
	@Override
	public boolean showAdminMenu()
	{
		return adminMenu;
	}

	@Override
	public boolean showSystemDump()
	{
		return systemDump;
	}

	@Override
	public String getDefectLabelSingularCapitalized()
	{
		return defectLabelSingularCapitalized;
	}

	@Override
	public String getDefectsLabelPlural()
	{
		return defectsLabelPlural;
	}

	@Override
	public String getDefectsLabelPluralCapitalized()
	{
		return defectsLabelPluralCapitalized;
	}

	@Override
	public String getGroupLabelSingular()
	{
		return groupLabelSingular;
	}

	@Override
	public boolean isEmailInviteEnabled()
	{
		return emailInviteEnabled;
	}

	@Override
	public String getEmailInviteRegex()
	{
		return emailInviteRegex;
	}

	@Override
	public PagedImageDiffZoomLevel getDiffViewerDefaultScale()
	{
		return diffViewerDefaultScale;
	}

	/**
	 * Boolean getters with get prefixes, kept as the interface declares them.
	 */
	@Override
	public boolean getEnableUserFileActivityLog()
	{
		return enableUserFileActivityLog;
	}

	@Override
	public boolean getAllowMarkAllRead()
	{
		return allowMarkAllRead;
	}

	@Override
	public int getDefaultTabWidth()
	{
		return defaultTabWidth;
	}

	/**
	 * Hands out the stored list itself, so a caller that modifies it changes what every later
	 * reader sees.
	 */
	@Override
	public ArrayList<String> getTextDiffCharsets()
	{
		return textDiffCharsets;
	}

	@Override
	public String getExternalUrl()
	{
		return externalUrl;
	}

	@Override
	public String getIframeTargetOrigin()
	{
		return iframeTargetOrigin;
	}

	@Override
	public String getCreateBugUrlTemplate()
	{
		return createBugUrlTemplate;
	}

	@Override
	public String getWhyNotAllowedToCreateReview()
	{
		return whyNotAllowedToCreateReview;
	}

	@Override
	public boolean isDeadlineEnabled()
	{
		return deadlineEnabled;
	}

	@Override
	public String getCommunityPageURL()
	{
		return communityPageURL;
	}

	@Override
	public String getDefaultCommunityPageURL()
	{
		return defaultCommunityPageURL;
	}

	@Override
	public boolean canDisableCommunityPage()
	{
		return communityPageDisableable;
	}

	@Override
	public boolean isCommunityPageEnabled()
	{
		return communityPageEnabled;
	}

	/**
	 * Shared like the other list getters: neither the list nor the IScmConfig objects in it are
	 * copied.
	 */
	@Override
	public ArrayList<IScmConfig> getScmConfigs()
	{
		return scmConfigs;
	}

	@Override
	public boolean supportsURLUpload()
	{
		return urlUploadSupported;
	}

	@Override
	public boolean isSimulinkEnabled()
	{
		return simulinkEnabled;
	}

	@Override
	public boolean supportsArchiveToZip()
	{
		return archiveToZipSupported;
	}

	@Override
	public boolean supportsChecklists()
	{
		return checklistsSupported;
	}

	@Override
	public boolean supportsMultipleWorkflows()
	{
		return multipleWorkflowsSupported;
	}

	@Override
	public boolean isMemberOfGroups()
	{
		return memberOfGroups;
	}

	/**
	 * Returns the raw char; any interpretation is left to the caller.
	 */
	@Override
	public char getESignatureEnableStatus()
	{
		return eSignatureEnableStatus;
	}

	@Override
	public boolean isESigsEnabled()
	{
		return eSigsEnabled;
	}

	@Override
	public boolean isReviewUploadRestricted()
	{
		return reviewUploadRestricted;
	}

	@Override
	public boolean isReviewUploadRestrictable()
	{
		return reviewUploadRestrictable;
	}

	@Override
	public boolean isReviewAccessRestrictable()
	{
		return reviewAccessRestrictable;
	}

	/**
	 * Null if setAllowedReviewSpecificAccess was never called, not an empty list.
	 */
	@Override
	public ArrayList<ReviewAccess> getAllowedReviewSpecificAccess()
	{
		return allowedReviewSpecificAccess;
	}

	/**
	 * Each setter below overwrites one field with no checks or copies. Lists are stored by
	 * reference, so later edits by the caller show through.
	 */
	public void setSelf(DMSelfUser self)
	{
		this.self = self;
	}

	public void setProductName(String productName)
	{
		this.productName = productName;
	}

	public void setProductPrimaryName(String productPrimaryName)
	{
		this.productPrimaryName = productPrimaryName;
	}

	public void setProductSecondaryName(String productSecondaryName)
	{
		this.productSecondaryName = productSecondaryName;
	}

	public void setProductStyleName(String productStyleName)
	{
		this.productStyleName = productStyleName;
	}

	public void setProductVersionNumber(String productVersionNumber)
	{
		this.productVersionNumber = productVersionNumber;
	}

	public void setProductBuildDescription(String productBuildDescription)
	{
		this.productBuildDescription = productBuildDescription;
	}

	public void setProductCopyrightYears(String productCopyrightYears)
	{
		this.productCopyrightYears = productCopyrightYears;
	}

	public void setFavoritesIconPath(String favoritesIconPath)
	{
		this.favoritesIconPath = favoritesIconPath;
	}

	public void setCompanyUrl(String companyUrl)
	{
		this.companyUrl = companyUrl;
	}

	public void setCompanyLegalName(String companyLegalName)
	{
		this.companyLegalName = companyLegalName;
	}

	public void setCompanyKey(String companyKey)
	{
		this.companyKey = companyKey;
	}

	public void setSupportUntilDate(String supportUntilDate)
	{
		this.supportUntilDate = supportUntilDate;
	}

	public void setLicenseStatusMessage(String licenseStatusMessage)
	{
		this.licenseStatusMessage = licenseStatusMessage;
	}

	public void setReceivesSupport(boolean receivesSupport)
	{
		this.receivesSupport = receivesSupport;
	}

	public void setSupportsInProductManual(boolean supportsInProductManual)
	{
		this.supportsInProductManual = supportsInProductManual;
	}

	public void setSystemWideMessage(String systemWideMessage)
	{
		this.systemWideMessage = systemWideMessage;
	}

	public void setSystemWideWarnings(String systemWideWarnings)
	{
		this.systemWideWarnings = systemWideWarnings;
	}

	public void setDatabaseDialectType(DatabaseDialectType databaseDialectType)
	{
		this.databaseDialectType = databaseDialectType;
	}

	/**
	 * Like every boolean setter here, this only records the value; nothing reacts to the change.
	 */
	public void setCompactView(boolean compactView)
	{
		this.compactView = compactView;
	}

	public void setSsoEnabled(boolean ssoEnabled)
	{
		this.ssoEnabled = ssoEnabled;
	}

	public void setSsoLogoutRedirectURL(String ssoLogoutRedirectURL)
	{
		this.ssoLogoutRedirectURL = ssoLogoutRedirectURL;
	}

	public void setReportsAccess(boolean reportsAccess)
	{
		this.reportsAccess = reportsAccess;
	}

	public void setAdminMenu(boolean adminMenu)
	{
		this.adminMenu = adminMenu;
	}

	public void setSystemDump(boolean systemDump)
	{
		this.systemDump = systemDump;
	}

	public void setDefectLabelSingularCapitalized(String defectLabelSingularCapitalized)
	{
		this.defectLabelSingularCapitalized = defectLabelSingularCapitalized;
	}

	public void setDefectsLabelPlural(String defectsLabelPlural)
	{
		this.defectsLabelPlural = defectsLabelPlural;
	}

	public void setDefectsLabelPluralCapitalized(String defectsLabelPluralCapitalized)
	{
		this.defectsLabelPluralCapitalized = defectsLabelPluralCapitalized;
	}

	public void setGroupLabelSingular(String groupLabelSingular)
	{
		this.groupLabelSingular = groupLabelSingular;
	}

	public void setEmailInviteEnabled(boolean emailInviteEnabled)
	{
		this.emailInviteEnabled = emailInviteEnabled;
	}

	public void setEmailInviteRegex(String emailInviteRegex)
	{
		this.emailInviteRegex = emailInviteRegex;
	}

	public void setDiffViewerDefaultScale(PagedImageDiffZoomLevel diffViewerDefaultScale)
	{
		this.diffViewerDefaultScale = diffViewerDefaultScale;
	}

	public void setEnableUserFileActivityLog(boolean enableUserFileActivityLog)
	{
		this.enableUserFileActivityLog = enableUserFileActivityLog;
	}

	public void setAllowMarkAllRead(boolean allowMarkAllRead)
	{
		this.allowMarkAllRead = allowMarkAllRead;
	}

	/**
	 * Zero and negative widths are accepted unchanged.
	 */
	public void setDefaultTabWidth(int defaultTabWidth)
	{
		this.defaultTabWidth = defaultTabWidth;
	}

	/**
	 * Stores the caller's list itself, not a copy.
	 */
	public void setTextDiffCharsets(ArrayList<String> textDiffCharsets)
	{
		this.textDiffCharsets = textDiffCharsets;
	}

	public void setExternalUrl(String externalUrl)
	{
		this.externalUrl = externalUrl;
	}

	public void setIframeTargetOrigin(String iframeTargetOrigin)
	{
		this.iframeTargetOrigin = iframeTargetOrigin;
	}

	public void setCreateBugUrlTemplate(String createBugUrlTemplate)
	{
		this.createBugUrlTemplate = createBugUrlTemplate;
	}

	/**
	 * Both null and empty strings are accepted.
	 */
	public void setWhyNotAllowedToCreateReview(String whyNotAllowedToCreateReview)
	{
		this.whyNotAllowedToCreateReview = whyNotAllowedToCreateReview;
	}

	public void setDeadlineEnabled(boolean deadlineEnabled)
	{
		this.deadlineEnabled = deadlineEnabled;
	}

	public void setCommunityPageURL(String communityPageURL)
	{
		this.communityPageURL = communityPageURL;
	}

	public void setDefaultCommunityPageURL(String defaultCommunityPageURL)
	{
		this.defaultCommunityPageURL = defaultCommunityPageURL;
	}

	public void setCommunityPageDisableable(boolean communityPageDisableable)
	{
		this.communityPageDisableable = communityPageDisableable;
	}

	public void setCommunityPageEnabled(boolean communityPageEnabled)
	{
		this.communityPageEnabled = communityPageEnabled;
	}

	/**
	 * The same by-reference storage as the other list setters.
	 */
	public void setScmConfigs(ArrayList<IScmConfig> scmConfigs)
	{
		this.scmConfigs = scmConfigs;
	}

	public void setUrlUploadSupported(boolean urlUploadSupported)
	{
		this.urlUploadSupported = urlUploadSupported;
	}

	public void setSimulinkEnabled(boolean simulinkEnabled)
	{
		this.simulinkEnabled = simulinkEnabled;
	}

	public void setArchiveToZipSupported(boolean archiveToZipSupported)
	{
		this.archiveToZipSupported = archiveToZipSupported;
	}

	public void setChecklistsSupported(boolean checklistsSupported)
	{
		this.checklistsSupported = checklistsSupported;
	}

	public void setMultipleWorkflowsSupported(boolean multipleWorkflowsSupported)
	{
		this.multipleWorkflowsSupported = multipleWorkflowsSupported;
	}

	/**
	 * Records group membership as one flag; the groups themselves are not held here.
	 */
	public void setMemberOfGroups(boolean memberOfGroups)
	{
		this.memberOfGroups = memberOfGroups;
	}

	/**
	 * Any char is accepted, including the null character.
	 */
	public void setESignatureEnableStatus(char eSignatureEnableStatus)
	{
		this.eSignatureEnableStatus = eSignatureEnableStatus;
	}

	public void setESigsEnabled(boolean eSigsEnabled)
	{
		this.eSigsEnabled = eSigsEnabled;
	}

	public void setReviewUploadRestricted(boolean reviewUploadRestricted)
	{
		this.reviewUploadRestricted = reviewUploadRestricted;
	}

	public void setReviewUploadRestrictable(boolean reviewUploadRestrictable)
	{
		this.reviewUploadRestrictable = reviewUploadRestrictable;
	}

	public void setReviewAccessRestrictable(boolean reviewAccessRestrictable)
	{
		this.reviewAccessRestrictable = reviewAccessRestrictable;
	}

	/**
	 * Stored by reference, like the other lists.
	 */
	public void setAllowedReviewSpecificAccess(ArrayList<ReviewAccess> allowedReviewSpecificAccess)
	{
		this.allowedReviewSpecificAccess = allowedReviewSpecificAccess;
	}
}
