package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.google.gwt.user.server.rpc.NoXsrfProtect;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IExternalIssueInfo;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.ProductInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.impl.DMDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.impl.DMLicenseInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewMaterials;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ExternalIssueData;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.GroupsList;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.collaborator.json.services.NoAuthRequired;
import com.welvitro.collections.Pair;

/**
 * The GWT-RPC service of the web client: every call the client makes to the server. The path is
 * relative to the module's base URL, so both client modules reach the servlet at the root of the
 * web application ({@code rpcgwtservlet}).
 * <p>
 * The client's generated server API (see {@code ServerApiGenerator}) reads three annotations:
 * {@link NoAuthRequired} for calls that need no logged-in user, {@link NoXsrfProtect} for calls
 * sent without an XSRF token, and {@link Cache} for calls sent as cacheable HTTP GETs. Every
 * method declares the service exceptions, so that GWT-RPC hands them to the client's callbacks.
 */
@RemoteServiceRelativePath("../rpcgwtservlet")
public interface IUnversionedClientApi extends RemoteService
{
	// Session and first run

	/**
	 * Logs the user in; true when the first-run choice of the edition comes next (as the server's own
	 * pages send an administrator to it). A wrong login or password is a ServiceException with the
	 * text the login page shows.
	 */
	@NoAuthRequired
	@NoXsrfProtect
	Boolean login(String login, String password) throws ServiceException, ServiceRuntimeException;

	/** Logs the current user out. */
	@NoXsrfProtect
	void logout() throws ServiceException, ServiceRuntimeException;

	/** What the login page shows. */
	@NoAuthRequired
	@NoXsrfProtect
	ILoginData getLoginData() throws ServiceException, ServiceRuntimeException;

	/** Sends the user a link to reset the password; the result is a message for the user. */
	@NoAuthRequired
	@NoXsrfProtect
	String resetPassword(String login) throws ServiceException, ServiceRuntimeException;

	/** Creates an account; the result is a message for the user. */
	@NoAuthRequired
	@NoXsrfProtect
	String createAccount(String login, String email, String password) throws ServiceException, ServiceRuntimeException;

	/** The logged-in user. */
	User getCurrentUser() throws ServiceException, ServiceRuntimeException;

	/** The settings of the server and the product that the client needs. */
	IUnversionedClientSystemGlobals getClientSystemGlobals() throws ServiceException, ServiceRuntimeException;

	/** Why the server cannot serve requests yet. */
	@NoAuthRequired
	@NoXsrfProtect
	ServerNotInitializedReason getWhyServerNotInitialized() throws ServiceException, ServiceRuntimeException;

	/** Why the logged-in user cannot use the server yet. */
	UserNotInitializedReason getWhyUserNotInitialized() throws ServiceException, ServiceRuntimeException;

	/** Sets up or upgrades the database, as getWhyServerNotInitialized asks. */
	@NoAuthRequired
	@NoXsrfProtect
	void initializeServer() throws ServiceException, ServiceRuntimeException;

	/** Finishes setting up the logged-in user. */
	void initUser(UserNotInitializedReason reason) throws ServiceException, ServiceRuntimeException;

	/** The node id and company key of the server's licence. */
	@NoAuthRequired
	@NoXsrfProtect
	DMLicenseInfo getServerLicenseInfos() throws ServiceException, ServiceRuntimeException;

	/** Installs licence codes; the result is a message for the user. */
	@NoAuthRequired
	@NoXsrfProtect
	String setLicenseCodes(String companyKey, String licenseCodes) throws ServiceException, ServiceRuntimeException;

	/** The editions that the first-run page offers. */
	@NoAuthRequired
	@NoXsrfProtect
	ArrayList<ProductInfo> getProductList() throws ServiceException, ServiceRuntimeException;

	/** Activates an edition on the first run. */
	@NoAuthRequired
	@NoXsrfProtect
	void activateProductFirstRun(String licenseToken, String email) throws ServiceException, ServiceRuntimeException;

	/** A setting of the server's Java VM that the web client reads, or null. */
	@NoAuthRequired
	@NoXsrfProtect
	String getVMOption(String name) throws ServiceException, ServiceRuntimeException;

	/** The script that sets up product analytics in the page, or null. */
	@NoAuthRequired
	@NoXsrfProtect
	String getInitializeMixPanelJavaScript() throws ServiceException, ServiceRuntimeException;

	/** The script that sets up the support chat in the page, or null. */
	@NoAuthRequired
	@NoXsrfProtect
	String getInitializeDriftJavaScript() throws ServiceException, ServiceRuntimeException;

	/** A logo image as Base64 text. */
	@NoAuthRequired
	@NoXsrfProtect
	@Cache
	String getLogoImageBase64(String imageId, boolean small) throws ServiceException, ServiceRuntimeException;

	// Dashboard

	/** What the dashboard shows. */
	IDashboardData getDashboardData(boolean includeNews, boolean includeFunFact) throws ServiceException,
			ServiceRuntimeException;

	/** The news items of the dashboard. */
	INewsData getNewsData() throws ServiceException, ServiceRuntimeException;

	/** The next fun fact of the dashboard. */
	IFunFactData getFunFactData(String refreshMemento) throws ServiceException, ServiceRuntimeException;

	/** The current user's action items whose text matches the filter. */
	List<? extends IUnversionedActionItem> filterCurrentUserActionItems(int userId,
			String filter) throws ServiceException, ServiceRuntimeException;

	/** Shows a column in the user's action item table. */
	void addUserDashboardColumn(int userId, String column) throws ServiceException, ServiceRuntimeException;

	/** Hides a column of the user's action item table. */
	void removeUserDashboardColumn(int userId, String column) throws ServiceException, ServiceRuntimeException;

	/** The titles of the user's recent reviews, by review id. */
	Map<Integer, String> getRecentReviewInfo(int userId) throws ServiceException, ServiceRuntimeException;

	/** Removes the reminder to commit the review's changes. */
	void dismissCommitTodo(Integer reviewId) throws ServiceException, ServiceRuntimeException;

	/** Creates a review; the result is its id. */
	Integer createReview(String title) throws ServiceException, ServiceRuntimeException;

	/** The review templates a review can use. */
	ArrayList<IReviewTemplate> getTemplateList(String filter, int reviewId) throws ServiceException,
			ServiceRuntimeException;

	/** Creates a copy of a review; the result is the new review's id. */
	Integer doCopyReview(int reviewId, int templateId, String title, boolean copyParticipants, boolean copyMaterials,
			boolean copyCustomFields, boolean copyComments, boolean copyChecklists,
			boolean copyRemoteSystemItems) throws ServiceException, ServiceRuntimeException;

	// Review summary

	/** What changed in the review summary since the update token; active tells that the user worked in the page. */
	DMUnversionedReviewSummary getReviewSummary(int reviewId, HashMap<String,
			ScmConsolidationMethod> consolidationMethods, float changelistTableCharWidth, String updateToken,
			boolean active) throws ServiceException, ServiceRuntimeException;

	/** The review summary without its materials. */
	DMUnversionedReviewSummary getReviewSummaryEverythingButFiles(int reviewId,
			float changelistTableCharWidth) throws ServiceException, ServiceRuntimeException;

	/** The materials of a review. */
	DMUnversionedReviewMaterials getReviewMaterials(int reviewId,
			float changelistTableCharWidth) throws ServiceException, ServiceRuntimeException;

	/** The materials of a review, consolidated as asked. */
	DMUnversionedReviewMaterials getReviewMaterials(int reviewId, float changelistTableCharWidth, boolean editMode,
			HashMap<String, ScmConsolidationMethod> consolidationMethods) throws ServiceException,
			ServiceRuntimeException;

	/** The ids of the latest versions of the review's files. */
	ArrayList<Integer> getReviewSummaryFileVersions(int reviewId) throws ServiceException, ServiceRuntimeException;

	/** The general information of a review as text, by name. */
	HashMap<String, String> getReviewGeneralInfo(int reviewId) throws ServiceException, ServiceRuntimeException;

	void setReviewTitle(int reviewId, String title) throws ServiceException, ServiceRuntimeException;

	void setReviewTemplate(int reviewId, int templateId) throws ServiceException, ServiceRuntimeException;

	void setReviewGroup(int reviewId, String groupGuid) throws ServiceException, ServiceRuntimeException;

	void setReviewAccess(int reviewId, ReviewAccess reviewAccess) throws ServiceException, ServiceRuntimeException;

	void setReviewRestrictUpload(int reviewId, Boolean restrictUpload) throws ServiceException, ServiceRuntimeException;

	void setReviewDeadLine(int reviewId, Date deadline) throws ServiceException, ServiceRuntimeException;

	void setReviewCustomField(int reviewId, CustomField customField) throws ServiceException, ServiceRuntimeException;

	void deleteReview(int reviewId) throws ServiceException, ServiceRuntimeException;

	void cancelReview(int reviewId) throws ServiceException, ServiceRuntimeException;

	void uncancelReview(int reviewId) throws ServiceException, ServiceRuntimeException;

	void rejectReview(int reviewId, String reason) throws ServiceException, ServiceRuntimeException;

	void reopenReview(int reviewId) throws ServiceException, ServiceRuntimeException;

	void startAnnotatingPhase(int reviewId) throws ServiceException, ServiceRuntimeException;

	/** Finishes the current user's part of the phase,
			waiting for the given activity; the result is the review's new phase code. */
	Integer finishReviewPhase(int reviewId, ActivityTypeSpec until) throws ServiceException, ServiceRuntimeException;

	/** Makes the current user wait for the given activity again; the result is the review's new phase code. */
	Integer waitReview(int reviewId, ActivityTypeSpec until) throws ServiceException, ServiceRuntimeException;

	/** Signs the review (electronic signature). */
	void signReview(int reviewId, String login, String password) throws ServiceException, ServiceRuntimeException;

	/** Declines to sign the review. */
	void declineReviewSignOff(int reviewId, String login, String password) throws ServiceException,
			ServiceRuntimeException;

	/** The groups a review can be associated with. */
	GroupsList getGroupsList(int reviewId) throws ServiceException, ServiceRuntimeException;

	/** The groups shown in the review summary. */
	GroupsList getGroupsListForReviewSummary(int reviewId) throws ServiceException, ServiceRuntimeException;

	/** The e-mail addresses of the members of the groups. */
	Set<String> getGroupEmails(Set<String> groupGuids) throws ServiceException, ServiceRuntimeException;

	// Participants

	/** The users and pools that can be added to a review. */
	AddParticipantsData getAddParticipantsData(int reviewId, String userFilter,
			String groupFilter) throws ServiceException, ServiceRuntimeException;

	void participantAssign(int reviewId, int userId, String roleSystemName) throws ServiceException,
			ServiceRuntimeException;

	void participantChangeRole(int reviewId, int userId, String roleSystemName) throws ServiceException,
			ServiceRuntimeException;

	void participantChangeRole(int reviewId, String poolGuid, String oldRoleSystemName,
			String newRoleSystemName) throws ServiceException, ServiceRuntimeException;

	void participantRemove(int reviewId, int userId) throws ServiceException, ServiceRuntimeException;

	void participantSetCustomField(int reviewId, int userId, CustomField customField) throws ServiceException,
			ServiceRuntimeException;

	/** Adds the users who subscribed to the review's files. */
	void addParticipantFromFileSubscriptions(int reviewId) throws ServiceException, ServiceRuntimeException;

	void createReviewPoolAssignment(int reviewId, String poolGuid, String roleSystemName) throws ServiceException,
			ServiceRuntimeException;

	void removeReviewPoolAssignment(int reviewId, String poolGuid, String roleSystemName) throws ServiceException,
			ServiceRuntimeException;

	void takeReviewPoolAssignment(int reviewId, String poolGuid, String roleSystemName) throws ServiceException,
			ServiceRuntimeException;

	void reviewParticipantPoke(int reviewId, int userId) throws ServiceException, ServiceRuntimeException;

	void pokeReviewPoolParticipant(int reviewId, String poolGuid) throws ServiceException, ServiceRuntimeException;

	void reviewParticipantsPoke(int reviewId, ArrayList<Integer> userIds,
			ArrayList<String> poolGuids) throws ServiceException, ServiceRuntimeException;

	/** Creates a ticket for each participant; the result holds the links, in the order of the users. */
	String[] createJiraTicket(int reviewId, String projectKey, int[] userIds) throws ServiceException,
			ServiceRuntimeException;

	/** The title and message of a calendar invitation. */
	Pair<String, String> getICalTitleAndMessage(int reviewId, int userId) throws ServiceException,
			ServiceRuntimeException;

	/** Sends a calendar invitation. */
	void sendICal(int reviewId, int userId, String title, String message, String startDate, String endDate,
			boolean allDay, Set<Integer> userIds, Set<String> emails, String location) throws ServiceException,
			ServiceRuntimeException;

	// Checklists and remote systems

	void addReviewChecklist(int reviewId, int templateChecklistId) throws ServiceException, ServiceRuntimeException;

	void removeReviewChecklist(int reviewId, Integer checklistId) throws ServiceException, ServiceRuntimeException;

	void setChecklistItemStatus(int reviewId, int checklistItemId, boolean status) throws ServiceException,
			ServiceRuntimeException;

	void reviewChecklistItemSetCustomField(int reviewId, int checklistItemId,
			CustomField customField) throws ServiceException, ServiceRuntimeException;

	/** The remote systems whose items can be linked to reviews. */
	ArrayList<IRemoteSystem> getWorkItemRemoteSystems() throws ServiceException, ServiceRuntimeException;

	void remoteSystemItemAdd(int reviewId, int userId, int remoteSystemId, String itemKey) throws ServiceException,
			ServiceRuntimeException;

	void remoteSystemItemRemove(int reviewId, int userId, int remoteSystemItemId) throws ServiceException,
			ServiceRuntimeException;

	void remoteSystemItemRefresh(int remoteSystemItemId) throws ServiceException, ServiceRuntimeException;

	IPullRequestInfo getPullRequestInfoForMerge(int reviewId) throws ServiceException, ServiceRuntimeException;

	IPullRequestInfo getPullRequestInfoForClose(int reviewId) throws ServiceException, ServiceRuntimeException;

	/** What creating an issue in the review's outside tracker needs. */
	IExternalIssueInfo getRemoteSystemExternalIssueInfo(int reviewId) throws ServiceException, ServiceRuntimeException;

	/** Creates an issue in an outside tracker; the result is its name. */
	String createExternalDefect(ExternalIssueData issue) throws ServiceException, ServiceRuntimeException;

	// Materials

	/** Starts an upload of files; the result is the changelist id and the version id of each path. */
	Pair<Integer, HashMap<String, Integer>> startFileUpload(int reviewId,
			ArrayList<String> paths) throws ServiceException, ServiceRuntimeException;

	/** Finishes an upload of files. */
	void endFileUpload(int reviewId, int changelistId) throws ServiceException, ServiceRuntimeException;

	void uploadURL(int reviewId, String url) throws ServiceException, ServiceRuntimeException;

	void uploadCheckedInChangelists(int reviewId, int scmConfigId,
			ArrayList<String> changelists) throws ServiceException, ServiceRuntimeException;

	void removeChangelists(int reviewId, Set<Integer> changelistIds) throws ServiceException, ServiceRuntimeException;

	void removeVersion(int reviewId, int versionId, Integer changelistId) throws ServiceException,
			ServiceRuntimeException;

	/** Hides file versions in the materials; the result is a message for the user, or null. */
	String hideVersions(Set<Integer> versionIds, int reviewId) throws ServiceException, ServiceRuntimeException;

	void setAnnotation(int reviewId, int versionId, String annotation) throws ServiceException, ServiceRuntimeException;

	// Review file

	/** A file of a review, opened at a version. */
	DMUnversionedReviewFile getReviewFile(int reviewId, int versionId, ILocator initialLocator, boolean promote,
			boolean fromCommentLocationLinks, boolean overlayMode) throws ServiceException, ServiceRuntimeException;

	/** What changed in the review file since the update token. */
	DMUnversionedReviewFile getReviewFileRefresh(int reviewId, int versionId, String updateToken, boolean active,
			DMDiffViewerOptions diffViewerOptions, DiffViewerDisplayMode displayMode) throws ServiceException,
			ServiceRuntimeException;

	/** Records that the user looked at a version of the review (the client passes the version first). */
	Integer createUserVersionAction(int versionId, int reviewId) throws ServiceException, ServiceRuntimeException;

	@Cache
	TextDiff<ColoredSafeHtml> getTextDiff(int reviewId, int afterVersionId, int beforeVersionId,
			DiffOrientation orientation, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization,
			boolean ignoreSequenceNumber, boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext,
			boolean syntaxColoring, int tabWidth, boolean wrapLines) throws ServiceException, ServiceRuntimeException;

	/** The hidden lines that the context specs (TextContextSpec.encodeMulti) ask for. */
	ArrayList<ColoredSafeHtml> getTextDiffContexts(int reviewId, int afterVersionId, int beforeVersionId,
			DiffOrientation orientation, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization,
			boolean ignoreSequenceNumber, DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring,
			int tabWidth, boolean wrapLines, String contextSpecs) throws ServiceException, ServiceRuntimeException;

	@Cache
	ColoredSafeHtml getTextDiffContext(int reviewId, int afterVersionId, int beforeVersionId, int startCurrLine,
			int startPrevLine, int numLines, DiffOrientation orientation, String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber, DisplayOrder displayOrder,
			boolean syntaxColoring, int tabWidth, boolean wrapLines) throws ServiceException, ServiceRuntimeException;

	@Cache
	TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>> getSideBySideNonWrappedTextDiff(int reviewId, int afterVersionId,
			int beforeVersionId, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization,
			boolean ignoreSequenceNumber, boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext,
			boolean syntaxColoring, int tabWidth) throws ServiceException, ServiceRuntimeException;

	Pair<ArrayList<ColoredSafeHtml>, ArrayList<ColoredSafeHtml>> getSideBySideNonWrappedTextDiffContexts(int reviewId,
			int afterVersionId, int beforeVersionId, String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber, DisplayOrder displayOrder, int numLinesContext,
			boolean syntaxColoring, int tabWidth, String contextSpecs) throws ServiceException,
			ServiceRuntimeException;

	@Cache
	Pair<ColoredSafeHtml, ColoredSafeHtml> getSideBySideNonWrappedTextDiffContext(int reviewId, int afterVersionId,
			int beforeVersionId, int startCurrLine, int startPrevLine, int numLines, String charsetName,
			boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber,
			DisplayOrder displayOrder, boolean syntaxColoring, int tabWidth) throws ServiceException,
			ServiceRuntimeException;

	/** True when the two versions of an image differ. */
	Boolean checkImageDiff(int reviewId, int afterVersionId, int beforeVersionId) throws ServiceException,
			ServiceRuntimeException;

	@Cache
	IWorkbookDiff getWorkbookDiff(int reviewId, int afterVersionId, int beforeVersionId) throws ServiceException,
			ServiceRuntimeException;

	@Cache
	IWorksheetDiff getWorksheetDiff(int reviewId, int afterVersionId, int beforeVersionId, int versionId, String sheetName,
			boolean ignoreEmptyCells, boolean evaluateFormulas) throws ServiceException, ServiceRuntimeException;

	Pair<IWorksheetDiff, IWorksheetDiff> getWorksheetDiffs(int reviewId, int afterVersionId, int beforeVersionId,
			String sheetName, Boolean ignoreEmptyCells, Boolean evaluateFormulas) throws ServiceException,
			ServiceRuntimeException;

	/** The next difference of the workbooks, or null. */
	QualifiedLocator findNextWorkbookDiff(int reviewId, int afterVersionId, int beforeVersionId,
			Boolean ignoreEmptyCells, Boolean evaluateFormulas, QualifiedLocator relativeTo,
			QualifiedLocator bound, boolean forward) throws ServiceException, ServiceRuntimeException;

	// Conversations

	/** Adds a comment to the review's overall conversation. */
	void createComment(int reviewId, String text) throws ServiceException, ServiceRuntimeException;

	void createCommentAt(Location location, String text, Integer conversationId) throws ServiceException,
			ServiceRuntimeException;

	void createDefectAt(Location location, String text, ArrayList<CustomField> customFields,
			Integer conversationId) throws ServiceException, ServiceRuntimeException;

	void acceptAt(Location location, Integer conversationId) throws ServiceException, ServiceRuntimeException;

	void editComment(Integer commentId, String text) throws ServiceException, ServiceRuntimeException;

	void deleteComment(int commentId) throws ServiceException, ServiceRuntimeException;

	void redactComment(int commentId) throws ServiceException, ServiceRuntimeException;

	void updateDefect(int defectId, String text, ArrayList<CustomField> customFields) throws ServiceException,
			ServiceRuntimeException;

	void deleteDefect(int defectId) throws ServiceException, ServiceRuntimeException;

	void markDefectFixed(int defectId) throws ServiceException, ServiceRuntimeException;

	void markDefectOpen(int defectId) throws ServiceException, ServiceRuntimeException;

	void markDefectExternal(int defectId, String externalName) throws ServiceException, ServiceRuntimeException;

	void markDefectNotExternal(int defectId) throws ServiceException, ServiceRuntimeException;

	void markConversationRead(int conversationId) throws ServiceException, ServiceRuntimeException;

	void markConversationsRead(ArrayList<Integer> conversationIds) throws ServiceException, ServiceRuntimeException;

	void moveConvoByCommentId(Integer reviewId, Integer versionId, Integer commentId,
			Location location) throws ServiceException, ServiceRuntimeException;

	void moveConvoByDefectId(Integer reviewId, Integer versionId, Integer defectId,
			Location location) throws ServiceException, ServiceRuntimeException;

	// Administration

	SearchSettings getSearchSettings() throws ServiceException, ServiceRuntimeException;

	void applySearchSettings(SearchSettings searchSettings) throws ServiceException, ServiceRuntimeException;

	List<IWebUITheme> enumWebUIThemes() throws ServiceException, ServiceRuntimeException;

	/** The theme of the web pages now. */
	IWebUITheme getWebUITheme() throws ServiceException, ServiceRuntimeException;

	/** The theme of the login page, before anyone is logged in. */
	@NoAuthRequired
	@NoXsrfProtect
	IWebUITheme getDefaultWebUITheme() throws ServiceException, ServiceRuntimeException;

	IWebUITheme createWebUITheme(String title, String description, IWebUITheme copyFrom) throws ServiceException,
			ServiceRuntimeException;

	void saveWebUIThemes(Set<IWebUITheme> themes) throws ServiceException, ServiceRuntimeException;

	Boolean deleteWebUITheme(String key) throws ServiceException, ServiceRuntimeException;

	void restoreBuiltInWebUIThemes() throws ServiceException, ServiceRuntimeException;
}
