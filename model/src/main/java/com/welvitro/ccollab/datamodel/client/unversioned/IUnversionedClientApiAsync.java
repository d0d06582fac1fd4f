/*
 * Mirrors IUnversionedClientApi for GWT client code, where a call cannot block: each method has
 * its synchronous twin's name and parameters plus a trailing AsyncCallback typed by that twin's
 * result. Primitive results are boxed in the callback type, and void becomes Void, whose onSuccess
 * receives null. GWT generates the proxy that implements it from the pair, so a change to any
 * signature must be made in both interfaces. Exceptions from the server reach the callback's
 * onFailure instead of being thrown.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gwt.user.client.rpc.AsyncCallback;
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
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.GroupsList;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.collections.Pair;

/**
 * The asynchronous form of {@link IUnversionedClientApi}: each method takes the callback that gets
 * the result of the synchronous method.
 */
public interface IUnversionedClientApiAsync
{
	// Session and first run

	void login(String login, String password, AsyncCallback<Boolean> callback);

	/**
	 * Completes with onSuccess(null); like its twin, it goes without an XSRF token.
	 */
	void logout(AsyncCallback<Void> callback);

	/**
	 * Can run before login; the callback gets the branding and account-policy flags.
	 */
	void getLoginData(AsyncCallback<ILoginData> callback);

	/**
	 * The callback gets a message to show the user, not a status flag.
	 */
	void resetPassword(String login, AsyncCallback<String> callback);

	/**
	 * Same message-string result as resetPassword.
	 */
	void createAccount(String login, String email, String password, AsyncCallback<String> callback);

	/**
	 * The callback gets the service API's User, not ISelfUser.
	 */
	void getCurrentUser(AsyncCallback<User> callback);

	/**
	 * Needs a logged-in session; the callback gets the client's system globals.
	 */
	void getClientSystemGlobals(AsyncCallback<IUnversionedClientSystemGlobals> callback);

	/**
	 * Can run before login, so the client can learn why the server is not ready.
	 */
	void getWhyServerNotInitialized(AsyncCallback<ServerNotInitializedReason> callback);

	/**
	 * Needs a session; the reason it yields is what initUser takes back.
	 */
	void getWhyUserNotInitialized(AsyncCallback<UserNotInitializedReason> callback);

	/**
	 * Void callback; pairs with getWhyServerNotInitialized and needs no session.
	 */
	void initializeServer(AsyncCallback<Void> callback);

	/**
	 * Passes back the reason from getWhyUserNotInitialized.
	 */
	void initUser(UserNotInitializedReason reason, AsyncCallback<Void> callback);

	/**
	 * Can run before login, like setLicenseCodes.
	 */
	void getServerLicenseInfos(AsyncCallback<DMLicenseInfo> callback);

	/**
	 * The callback gets a message for the user.
	 */
	void setLicenseCodes(String companyKey, String licenseCodes, AsyncCallback<String> callback);

	/**
	 * The callback type keeps the concrete ArrayList of the synchronous result.
	 */
	void getProductList(AsyncCallback<ArrayList<ProductInfo>> callback);

	/**
	 * Void callback; first-run activation needs no session.
	 */
	void activateProductFirstRun(String licenseToken, String email, AsyncCallback<Void> callback);

	/**
	 * The callback may get null when the option is not set.
	 */
	void getVMOption(String name, AsyncCallback<String> callback);

	/**
	 * The callback may get null instead of a script.
	 */
	void getInitializeMixPanelJavaScript(AsyncCallback<String> callback);

	/**
	 * Same shape as getInitializeMixPanelJavaScript: a script string or null.
	 */
	void getInitializeDriftJavaScript(AsyncCallback<String> callback);

	void getLogoImageBase64(String imageId, boolean small, AsyncCallback<String> callback);

	// Dashboard

	void getDashboardData(boolean includeNews, boolean includeFunFact, AsyncCallback<IDashboardData> callback);

	/**
	 * Fetches the news alone, apart from getDashboardData's includeNews flag.
	 */
	void getNewsData(AsyncCallback<INewsData> callback);

	/**
	 * Pass the memento from the last IFunFactData to get the next fact.
	 */
	void getFunFactData(String refreshMemento, AsyncCallback<IFunFactData> callback);

	/**
	 * The wildcard list type in the callback must match the synchronous result exactly.
	 */
	void filterCurrentUserActionItems(int userId, String filter,
			AsyncCallback<List<? extends IUnversionedActionItem>> callback);

	/**
	 * Void callback; the column is named by a plain string.
	 */
	void addUserDashboardColumn(int userId, String column, AsyncCallback<Void> callback);

	/**
	 * Inverse of addUserDashboardColumn.
	 */
	void removeUserDashboardColumn(int userId, String column, AsyncCallback<Void> callback);

	/**
	 * The callback gets review titles keyed by review id.
	 */
	void getRecentReviewInfo(int userId, AsyncCallback<Map<Integer, String>> callback);

	/**
	 * Takes a boxed review id, so null can be sent.
	 */
	void dismissCommitTodo(Integer reviewId, AsyncCallback<Void> callback);

	/**
	 * The callback gets the new review's id as an Integer.
	 */
	void createReview(String title, AsyncCallback<Integer> callback);

	/**
	 * The callback gets the templates as a concrete ArrayList.
	 */
	void getTemplateList(String filter, int reviewId, AsyncCallback<ArrayList<IReviewTemplate>> callback);

	/**
	 * Nine values come before the callback: two ids, the title, then six copy flags in the same
	 * order as the twin; swapping two flags still compiles but copies the wrong parts.
	 */
	void doCopyReview(int reviewId, int templateId, String title, boolean copyParticipants, boolean copyMaterials,
			boolean copyCustomFields, boolean copyComments, boolean copyChecklists, boolean copyRemoteSystemItems,
			AsyncCallback<Integer> callback);

	// Review summary

	void getReviewSummary(int reviewId, HashMap<String, ScmConsolidationMethod> consolidationMethods,
			float changelistTableCharWidth, String updateToken, boolean active,
			AsyncCallback<DMUnversionedReviewSummary> callback);

	/**
	 * The callback gets a summary without materials; getReviewMaterials brings those separately.
	 */
	void getReviewSummaryEverythingButFiles(int reviewId, float changelistTableCharWidth,
			AsyncCallback<DMUnversionedReviewSummary> callback);

	/**
	 * Two-argument overload; GWT tells the overloads apart by their parameter lists.
	 */
	void getReviewMaterials(int reviewId, float changelistTableCharWidth,
			AsyncCallback<DMUnversionedReviewMaterials> callback);

	/**
	 * Overload that adds editMode and a consolidation choice per key.
	 */
	void getReviewMaterials(int reviewId, float changelistTableCharWidth, boolean editMode, HashMap<String,
			ScmConsolidationMethod> consolidationMethods, AsyncCallback<DMUnversionedReviewMaterials> callback);

	/**
	 * The callback gets the version ids as a concrete ArrayList.
	 */
	void getReviewSummaryFileVersions(int reviewId, AsyncCallback<ArrayList<Integer>> callback);

	/**
	 * The callback gets pairs of name and text.
	 */
	void getReviewGeneralInfo(int reviewId, AsyncCallback<HashMap<String, String>> callback);

	void setReviewTitle(int reviewId, String title, AsyncCallback<Void> callback);

	void setReviewTemplate(int reviewId, int templateId, AsyncCallback<Void> callback);

	void setReviewGroup(int reviewId, String groupGuid, AsyncCallback<Void> callback);

	void setReviewAccess(int reviewId, ReviewAccess reviewAccess, AsyncCallback<Void> callback);

	/**
	 * Boxed Boolean, so null can be sent.
	 */
	void setReviewRestrictUpload(int reviewId, Boolean restrictUpload, AsyncCallback<Void> callback);

	void setReviewDeadLine(int reviewId, Date deadline, AsyncCallback<Void> callback);

	void setReviewCustomField(int reviewId, CustomField customField, AsyncCallback<Void> callback);

	void deleteReview(int reviewId, AsyncCallback<Void> callback);

	void cancelReview(int reviewId, AsyncCallback<Void> callback);

	void uncancelReview(int reviewId, AsyncCallback<Void> callback);

	void rejectReview(int reviewId, String reason, AsyncCallback<Void> callback);

	void reopenReview(int reviewId, AsyncCallback<Void> callback);

	void startAnnotatingPhase(int reviewId, AsyncCallback<Void> callback);

	/**
	 * The callback gets the new phase code as an Integer, as waitReview's does.
	 */
	void finishReviewPhase(int reviewId, ActivityTypeSpec until, AsyncCallback<Integer> callback);

	void waitReview(int reviewId, ActivityTypeSpec until, AsyncCallback<Integer> callback);

	/**
	 * Sends login and password again for the signature, as declineReviewSignOff does.
	 */
	void signReview(int reviewId, String login, String password, AsyncCallback<Void> callback);

	void declineReviewSignOff(int reviewId, String login, String password, AsyncCallback<Void> callback);

	void getGroupsList(int reviewId, AsyncCallback<GroupsList> callback);

	void getGroupsListForReviewSummary(int reviewId, AsyncCallback<GroupsList> callback);

	/**
	 * Sends a set of group guids and gets a set of addresses back, so repeats collapse on both
	 * sides.
	 */
	void getGroupEmails(Set<String> groupGuids, AsyncCallback<Set<String>> callback);

	// Participants

	void getAddParticipantsData(int reviewId, String userFilter, String groupFilter,
			AsyncCallback<AddParticipantsData> callback);

	/**
	 * The role goes by its system-name string.
	 */
	void participantAssign(int reviewId, int userId, String roleSystemName, AsyncCallback<Void> callback);

	/**
	 * User overload, told apart from the pool form by its int id.
	 */
	void participantChangeRole(int reviewId, int userId, String roleSystemName, AsyncCallback<Void> callback);

	/**
	 * Pool overload, taking both the old and the new role names.
	 */
	void participantChangeRole(int reviewId, String poolGuid, String oldRoleSystemName, String newRoleSystemName,
			AsyncCallback<Void> callback);

	void participantRemove(int reviewId, int userId, AsyncCallback<Void> callback);

	void participantSetCustomField(int reviewId, int userId, CustomField customField, AsyncCallback<Void> callback);

	void addParticipantFromFileSubscriptions(int reviewId, AsyncCallback<Void> callback);

	/**
	 * Pool and role together name the assignment in later calls.
	 */
	void createReviewPoolAssignment(int reviewId, String poolGuid, String roleSystemName, AsyncCallback<Void> callback);

	void removeReviewPoolAssignment(int reviewId, String poolGuid, String roleSystemName, AsyncCallback<Void> callback);

	void takeReviewPoolAssignment(int reviewId, String poolGuid, String roleSystemName, AsyncCallback<Void> callback);

	void reviewParticipantPoke(int reviewId, int userId, AsyncCallback<Void> callback);

	void pokeReviewPoolParticipant(int reviewId, String poolGuid, AsyncCallback<Void> callback);

	/**
	 * Batch poke, with separate lists of user ids and pool guids.
	 */
	void reviewParticipantsPoke(int reviewId, ArrayList<Integer> userIds, ArrayList<String> poolGuids,
			AsyncCallback<Void> callback);

	/**
	 * The callback gets one link per user, in the order of userIds.
	 */
	void createJiraTicket(int reviewId, String projectKey, int[] userIds, AsyncCallback<String[]> callback);

	/**
	 * The callback gets a Pair of title then message, ready to edit and pass to sendICal.
	 */
	void getICalTitleAndMessage(int reviewId, int userId, AsyncCallback<Pair<String, String>> callback);

	/**
	 * Dates go as strings, not Date values, so the caller formats them; userIds and emails are
	 * sets, so repeats collapse.
	 */
	void sendICal(int reviewId, int userId, String title, String message, String startDate, String endDate,
			boolean allDay, Set<Integer> userIds, Set<String> emails, String location, AsyncCallback<Void> callback);

	// Checklists and remote systems

	void addReviewChecklist(int reviewId, int templateChecklistId, AsyncCallback<Void> callback);

	/**
	 * Boxed checklist id, so null can be sent.
	 */
	void removeReviewChecklist(int reviewId, Integer checklistId, AsyncCallback<Void> callback);

	void setChecklistItemStatus(int reviewId, int checklistItemId, boolean status, AsyncCallback<Void> callback);

	void reviewChecklistItemSetCustomField(int reviewId, int checklistItemId, CustomField customField,
			AsyncCallback<Void> callback);

	/**
	 * The callback gets the systems that remoteSystemItemAdd can link items from.
	 */
	void getWorkItemRemoteSystems(AsyncCallback<ArrayList<IRemoteSystem>> callback);

	void remoteSystemItemAdd(int reviewId, int userId, int remoteSystemId, String itemKey,
			AsyncCallback<Void> callback);

	void remoteSystemItemRemove(int reviewId, int userId, int remoteSystemItemId, AsyncCallback<Void> callback);

	/**
	 * Needs only the link id.
	 */
	void remoteSystemItemRefresh(int remoteSystemItemId, AsyncCallback<Void> callback);

	void getPullRequestInfoForMerge(int reviewId, AsyncCallback<IPullRequestInfo> callback);

	/**
	 * Same result type as getPullRequestInfoForMerge.
	 */
	void getPullRequestInfoForClose(int reviewId, AsyncCallback<IPullRequestInfo> callback);

	void getRemoteSystemExternalIssueInfo(int reviewId, AsyncCallback<IExternalIssueInfo> callback);

	/**
	 * The callback gets the created issue's name, which markDefectExternal can take.
	 */
	void createExternalDefect(ExternalIssueData issue, AsyncCallback<String> callback);

	// Materials

	void startFileUpload(int reviewId, ArrayList<String> paths, AsyncCallback<Pair<Integer, HashMap<String,
			Integer>>> callback);

	/**
	 * Pass the changelist id from startFileUpload's result to finish that upload.
	 */
	void endFileUpload(int reviewId, int changelistId, AsyncCallback<Void> callback);

	void uploadURL(int reviewId, String url, AsyncCallback<Void> callback);

	void uploadCheckedInChangelists(int reviewId, int scmConfigId, ArrayList<String> changelists,
			AsyncCallback<Void> callback);

	void removeChangelists(int reviewId, Set<Integer> changelistIds, AsyncCallback<Void> callback);

	void removeVersion(int reviewId, int versionId, Integer changelistId, AsyncCallback<Void> callback);

	/**
	 * The version set comes before the review id here, unlike most calls; the callback may get
	 * null.
	 */
	void hideVersions(Set<Integer> versionIds, int reviewId, AsyncCallback<String> callback);

	void setAnnotation(int reviewId, int versionId, String annotation, AsyncCallback<Void> callback);

	// Review file

	void getReviewFile(int reviewId, int versionId, ILocator initialLocator, boolean promote, boolean fromCommentLocationLinks,
			boolean overlayMode, AsyncCallback<DMUnversionedReviewFile> callback);

	/**
	 * Polling form of getReviewFile, driven by the update token from the last result.
	 */
	void getReviewFileRefresh(int reviewId, int versionId, String updateToken, boolean active,
			DMDiffViewerOptions diffViewerOptions, DiffViewerDisplayMode displayMode,
			AsyncCallback<DMUnversionedReviewFile> callback);

	/**
	 * The version id comes first and the review id second; swapping them still compiles, since
	 * both are int.
	 */
	void createUserVersionAction(int versionId, int reviewId, AsyncCallback<Integer> callback);

	/**
	 * Goes out as a cacheable GET; all fourteen values before the callback shape the diff.
	 */
	void getTextDiff(int reviewId, int afterVersionId, int beforeVersionId, DiffOrientation orientation,
			String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber,
			boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring,
			int tabWidth, boolean wrapLines, AsyncCallback<TextDiff<ColoredSafeHtml>> callback);

	/**
	 * The encoded context specs come last before the callback, and the callback gets a list of
	 * HTML blocks.
	 */
	void getTextDiffContexts(int reviewId, int afterVersionId, int beforeVersionId, DiffOrientation orientation,
			String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber,
			DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth, boolean wrapLines,
			String contextSpecs, AsyncCallback<ArrayList<ColoredSafeHtml>> callback);

	/**
	 * Line starts and count pick one hidden run; cached like getTextDiff.
	 */
	void getTextDiffContext(int reviewId, int afterVersionId, int beforeVersionId, int startCurrLine,
			int startPrevLine, int numLines, DiffOrientation orientation, String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber, DisplayOrder displayOrder,
			boolean syntaxColoring, int tabWidth, boolean wrapLines, AsyncCallback<ColoredSafeHtml> callback);

	/**
	 * Has no orientation or wrapLines; the callback gets pairs of side HTML.
	 */
	void getSideBySideNonWrappedTextDiff(int reviewId, int afterVersionId, int beforeVersionId, String charsetName,
			boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber,
			boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring,
			int tabWidth, AsyncCallback<TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>>> callback);

	/**
	 * The callback gets two lists, one per side.
	 */
	void getSideBySideNonWrappedTextDiffContexts(int reviewId, int afterVersionId, int beforeVersionId,
			String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber,
			DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth, String contextSpecs,
			AsyncCallback<Pair<ArrayList<ColoredSafeHtml>, ArrayList<ColoredSafeHtml>>> callback);

	/**
	 * Cached single run, with both sides returned as a pair.
	 */
	void getSideBySideNonWrappedTextDiffContext(int reviewId, int afterVersionId, int beforeVersionId,
			int startCurrLine, int startPrevLine, int numLines, String charsetName, boolean ignoreWhitespace,
			boolean ignoreCapitalization, boolean ignoreSequenceNumber, DisplayOrder displayOrder,
			boolean syntaxColoring, int tabWidth, AsyncCallback<Pair<ColoredSafeHtml, ColoredSafeHtml>> callback);

	/**
	 * The callback gets true when the two images differ.
	 */
	void checkImageDiff(int reviewId, int afterVersionId, int beforeVersionId, AsyncCallback<Boolean> callback);

	void getWorkbookDiff(int reviewId, int afterVersionId, int beforeVersionId, AsyncCallback<IWorkbookDiff> callback);

	/**
	 * Primitive flags, unlike getWorksheetDiffs' boxed ones.
	 */
	void getWorksheetDiff(int reviewId, int afterVersionId, int beforeVersionId, int versionId, String sheetName,
			boolean ignoreEmptyCells, boolean evaluateFormulas, AsyncCallback<IWorksheetDiff> callback);

	/**
	 * Boxed flags, so null can be sent; the callback gets both sheet diffs as a pair.
	 */
	void getWorksheetDiffs(int reviewId, int afterVersionId, int beforeVersionId, String sheetName,
			Boolean ignoreEmptyCells, Boolean evaluateFormulas, AsyncCallback<Pair<IWorksheetDiff,
			IWorksheetDiff>> callback);

	/**
	 * The callback may get null when no further difference is found.
	 */
	void findNextWorkbookDiff(int reviewId, int afterVersionId, int beforeVersionId, Boolean ignoreEmptyCells,
			Boolean evaluateFormulas, QualifiedLocator relativeTo, QualifiedLocator bound, boolean forward,
			AsyncCallback<QualifiedLocator> callback);

	// Conversations

	void createComment(int reviewId, String text, AsyncCallback<Void> callback);

	/**
	 * Boxed conversation id, so null can be sent.
	 */
	void createCommentAt(Location location, String text, Integer conversationId, AsyncCallback<Void> callback);

	void createDefectAt(Location location, String text, ArrayList<CustomField> customFields, Integer conversationId,
			AsyncCallback<Void> callback);

	void acceptAt(Location location, Integer conversationId, AsyncCallback<Void> callback);

	/**
	 * The comment id is boxed here, unlike deleteComment's.
	 */
	void editComment(Integer commentId, String text, AsyncCallback<Void> callback);

	void deleteComment(int commentId, AsyncCallback<Void> callback);

	void redactComment(int commentId, AsyncCallback<Void> callback);

	/**
	 * Replaces the defect's text and its custom fields in one call.
	 */
	void updateDefect(int defectId, String text, ArrayList<CustomField> customFields, AsyncCallback<Void> callback);

	void deleteDefect(int defectId, AsyncCallback<Void> callback);

	void markDefectFixed(int defectId, AsyncCallback<Void> callback);

	void markDefectOpen(int defectId, AsyncCallback<Void> callback);

	/**
	 * The name can be one returned by createExternalDefect.
	 */
	void markDefectExternal(int defectId, String externalName, AsyncCallback<Void> callback);

	void markDefectNotExternal(int defectId, AsyncCallback<Void> callback);

	void markConversationRead(int conversationId, AsyncCallback<Void> callback);

	/**
	 * Batch form of markConversationRead.
	 */
	void markConversationsRead(ArrayList<Integer> conversationIds, AsyncCallback<Void> callback);

	/**
	 * Every id is boxed, so null can be sent.
	 */
	void moveConvoByCommentId(Integer reviewId, Integer versionId, Integer commentId, Location location,
			AsyncCallback<Void> callback);

	void moveConvoByDefectId(Integer reviewId, Integer versionId, Integer defectId, Location location,
			AsyncCallback<Void> callback);

	// Administration

	void getSearchSettings(AsyncCallback<SearchSettings> callback);

	void applySearchSettings(SearchSettings searchSettings, AsyncCallback<Void> callback);

	/**
	 * The callback gets a List, not an ArrayList, as in the twin.
	 */
	void enumWebUIThemes(AsyncCallback<List<IWebUITheme>> callback);

	void getWebUITheme(AsyncCallback<IWebUITheme> callback);

	/**
	 * Can run before login, for the login page.
	 */
	void getDefaultWebUITheme(AsyncCallback<IWebUITheme> callback);

	/**
	 * The callback gets the newly created theme.
	 */
	void createWebUITheme(String title, String description, IWebUITheme copyFrom, AsyncCallback<IWebUITheme> callback);

	void saveWebUIThemes(Set<IWebUITheme> themes, AsyncCallback<Void> callback);

	/**
	 * The callback gets the Boolean outcome of the delete.
	 */
	void deleteWebUITheme(String key, AsyncCallback<Boolean> callback);

	void restoreBuiltInWebUIThemes(AsyncCallback<Void> callback);
}
