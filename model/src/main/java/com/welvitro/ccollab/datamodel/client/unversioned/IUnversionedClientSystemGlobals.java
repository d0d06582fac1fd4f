/*
 * Declares the read-only bundle of server and product settings that the web client reads: the
 * signed-in user, product and company branding, licence and support state, system-wide messages,
 * wording for defects and groups, viewer defaults, feature switches and review access choices.
 * Every member is a getter, so the interface holds no state of its own and needs no order of
 * calls. Because it extends Serializable, an implementation can be sent as one object.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

/**
 * The settings of the server and the product that the web client needs, fetched once after login.
 */
public interface IUnversionedClientSystemGlobals extends Serializable
{
	ISelfUser getSelf();

	String getProductName();

	String getProductPrimaryName();

	String getProductSecondaryName();

	String getProductStyleName();

	String getProductVersionNumber();

	String getProductBuildDescription();

	String getProductCopyrightYears();

	String getFavoritesIconPath();

	String getCompanyUrl();

	String getCompanyLegalName();

	String getCompanyKey();

	/** The date until which the licence includes support, as text. */
	String getSupportUntilDate();

	String getLicenseStatusMessage();

	boolean productReceivesSupport();

	boolean productSupportsInProductManual();

	String getSystemWideMessage();

	String getSystemWideWarnings();

	DatabaseDialectType getDatabaseDialectType();

	boolean isCompactView();

	boolean isSSOEnabled();

	/** Where the browser goes after logout with single sign-on; "hide" hides the logout link. */
	String getSSOLogoutRedirectURL();

	boolean hasReportsAccess();

	boolean showAdminMenu();

	boolean showSystemDump();

	String getDefectLabelSingularCapitalized();

	String getDefectsLabelPlural();

	String getDefectsLabelPluralCapitalized();

	String getGroupLabelSingular();

	boolean isEmailInviteEnabled();

	/** The regular expression (JavaScript syntax) that invited e-mail addresses must match. */
	String getEmailInviteRegex();

	PagedImageDiffZoomLevel getDiffViewerDefaultScale();

	boolean getEnableUserFileActivityLog();

	boolean getAllowMarkAllRead();

	int getDefaultTabWidth();

	/** The names of the character sets that the text diff viewer offers. */
	List<String> getTextDiffCharsets();

	String getExternalUrl();

	String getIframeTargetOrigin();

	/** The URL template for creating a bug in an outside tracker, or null. */
	String getCreateBugUrlTemplate();

	/**
	 * This returns text rather than a flag, so the client can show the reason itself; the value
	 * returned when creating a review is allowed is not fixed here.
	 */
	String getWhyNotAllowedToCreateReview();

	boolean isDeadlineEnabled();

	String getCommunityPageURL();

	String getDefaultCommunityPageURL();

	boolean canDisableCommunityPage();

	boolean isCommunityPageEnabled();

	/**
	 * The return type is the concrete ArrayList rather than List, so every implementation must
	 * return that exact type, and callers may use ArrayList methods on it.
	 */
	ArrayList<IScmConfig> getScmConfigs();

	boolean supportsURLUpload();

	boolean isSimulinkEnabled();

	boolean supportsArchiveToZip();

	boolean supportsChecklists();

	boolean supportsMultipleWorkflows();

	boolean isMemberOfGroups();

	/** 'Y' when electronic signatures are on, 'N' when off, 'R' when set per role. */
	char getESignatureEnableStatus();

	/**
	 * This is a plain on or off answer beside the three-valued status above; the implementation
	 * decides how the per-role value maps onto it.
	 */
	boolean isESigsEnabled();

	boolean isReviewUploadRestricted();

	boolean isReviewUploadRestrictable();

	boolean isReviewAccessRestrictable();

	/** The review access choices that a review may use. */
	List<ReviewAccess> getAllowedReviewSpecificAccess();
}
