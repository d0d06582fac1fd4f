/*
 * Relative addresses of legacy HTML pages and server endpoints, plus a place type that carries one
 * such address. The static helpers build query strings by plain concatenation. Those returning
 * SafeUri wrap the result with UriUtils.fromTrustedString, and those returning String do not. The
 * place's equality and hash depend only on relativeUrl.
 */
package com.welvitro.ccollab.webclient.place;

import com.google.common.base.Objects;
import com.google.gwt.http.client.URL;
import com.google.gwt.place.shared.Place;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.welvitro.ccollab.datamodel.client.ImageReturnType;

import java.util.Set;

/**
 * A {@link Place} that just forcibly navigates the window to another URL within the legacy HTML interface.
 */
public class LegacyUIPlace extends Place {

	/**
	 * The constants are relative paths, so they resolve against the page's base address.
	 */
	public static final String PREFS_URL = "go?page=UserPrefs";
	public static final String ADMIN_URL = "go?page=Admin";
	public static final String REPORTS_URL = "go?page=ReportMain";
	public static final String USER_DETAIL_REPORT_URL = "go?page=UserDetailReport";
	public static final String HELP_MAIN_URL = "manual/index.html";
	private static final String SYSTEM_DUMP_URL = "go?page=SystemDump";
	public static final String CLIENT_LOG_DOWNLOAD_URL = "data/server?clientLog";
	public static final String FIRST_RUN_INIT_URL = "go?page=AdminStarter";

	/**
	 * Ends with "u=" so that getNotificationsRSSUrl can append the identifier directly.
	 */
	private static final String NOTIFICATIONS_RSS_URL = "rss?m=notifications&n=20&u=";

	private final String relativeUrl;

	public LegacyUIPlace(String relativeUrl) {
		this.relativeUrl = relativeUrl;
	}

	public String getRelativeUrl() {
		return relativeUrl;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(relativeUrl);
	}

	@Override
	public boolean equals(Object obj) {
		// Objects.equal accepts null, so two places with null URLs are equal.
		return obj instanceof LegacyUIPlace && Objects.equal(((LegacyUIPlace) obj).relativeUrl, relativeUrl);
	}

	public static String getDownloadFilesUrl(int reviewId) {
		return "data/server?changelist=latest&reviewid=" + reviewId;
	}

	public static String getDownloadArchiveUrl(int reviewId) {
		return "data/server?archive=true&reviewid=" + reviewId;
	}

	public static SafeUri getUploadContentUrl(int changelistId, int versionId) {
		return UriUtils.fromTrustedString("versionupload?changelistId=" + changelistId + "&versionId=" + versionId);
	}

	public static String getDownloadDiffUrl(int reviewId) {
		return "diff?context=10&reviewid=" + reviewId;
	}

	/**
	 * diffversionids lists the before version first, for example review 4, after 9, before 8 gives
	 * "diff?context=10&reviewid=4&diffversionids=8,9".
	 */
	public static SafeUri getDownloadDiffUrl(int reviewId, int afterVersionId, int beforeVersionId) {
		return UriUtils.fromTrustedString("diff?context=10&reviewid=" + reviewId + "&diffversionids=" + beforeVersionId + "," + afterVersionId);
	}

	public static SafeUri getDownloadFileUrl(int reviewId, int versionId) {
		return UriUtils.fromTrustedString("data/server?reviewid=" + reviewId + "&versionid=" + versionId);
	}

	/**
	 * Adds one changelistid parameter per id in the set's iteration order, for example review 7
	 * with ids 3 and 5 gives "externaldiff?reviewid=7&changelistid=3&changelistid=5"; an empty set
	 * leaves only reviewid.
	 */
	public static String getExternalDiffUrl(int reviewId, Set<Integer> changelistIds) {
		StringBuilder builder = new StringBuilder("externaldiff?reviewid=").append(reviewId);
		for (Integer changelistId : changelistIds) {
			builder.append("&changelistid=").append(changelistId);
		}
		return builder.toString();
	}

	public static SafeUri getExternalDiffUrl(int reviewId, int versionId, int beforeVersionId) {
        return UriUtils.fromTrustedString("externaldiff?reviewid=" + reviewId
                + "&afterversionid=" + versionId
                + "&beforeversionid=" + beforeVersionId);
    }

	public static SafeUri getDetailedReportUri(int reviewId) {
		return UriUtils.fromTrustedString("go?page=ReviewDetailReport&formSubmittedreportConfig=0&reviewId=" + reviewId);
	}

	/**
	 * The search text is encoded with URL.encodeQueryString, so spaces and reserved characters do
	 * not split the query.
	 */
	public static String getSearchUrl(String searchText) {
		return "go?page=SuperSearch&source=quickSearchBox&superSearchField=" + URL.encodeQueryString(searchText);
	}

	/**
	 * A null id gives the bare system dump page with no reviewid parameter.
	 */
	public static String getSystemDumpUrl(Integer reviewID) {
		if (reviewID == null) {
			return SYSTEM_DUMP_URL;
		}
		return SYSTEM_DUMP_URL + "&reviewid=" + reviewID;
	}

	/**
	 * Each flag adds its parameter only when true, for example review 12 with logs only gives
	 * "data/server?dump&reviewid=12&withserverlogs=1".
	 */
	public static String getReviewDumpUrl(int reviewId, boolean includeLogs, boolean obfuscate) {
		return "data/server?dump" + "&reviewid=" + reviewId + (includeLogs ? "&withserverlogs=1" : "") + (obfuscate ? "&obfuscate=1" : "");
	}

	/**
	 * With every flag false the result is just "data/server?dump".
	 */
	public static String getSystemDumpUrl(boolean configOnly, boolean includeFiles, boolean includeLogs, boolean obfuscate) {
		return "data/server?dump" + (configOnly ? "&configonly=1" : "") + (includeFiles ? "&withfiles=1" : "") + (includeLogs ? "&withserverlogs=1" : "") + (obfuscate ? "&obfuscate=1" : "");
	}

	public static String getNotificationsRSSUrl(String guid) {
		// The identifier is appended without encoding.
		return NOTIFICATIONS_RSS_URL + guid;
	}

	public static SafeUri getVersionContentUrl(int reviewId, int versionId, ImageReturnType imageReturnType) {
		// The return type goes into the query through its string form.
		return UriUtils.fromTrustedString("data/server?reviewid=" + reviewId + "&versionid=" + versionId + "&t=" + imageReturnType);
	}

	public static SafeUri getDocumentImageUrl(int reviewId, int versionId, int page, int scalePercent) {
		StringBuilder builder = new StringBuilder();
		builder.append("document?v=").append(versionId);
		builder.append("&r=").append(reviewId);
		builder.append("&p=").append(page);
		builder.append("&s=").append(scalePercent);
		// The image type is fixed to BASE64 whatever the caller needs.
		builder.append("&t=").append(ImageReturnType.BASE64);
		return UriUtils.fromTrustedString(builder.toString());
	}
}
