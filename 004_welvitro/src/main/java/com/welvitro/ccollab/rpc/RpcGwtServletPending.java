package com.welvitro.ccollab.rpc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import com.welvitro.collections.Pair;
import com.welvitro.ccollab.datamodel.client.unversioned.*;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.*;
import com.welvitro.ccollab.datamodel.client.*;
import com.welvitro.ccollab.datamodel.client.impl.*;
import com.google.gwt.user.server.rpc.XsrfProtectedServiceServlet;

/** INTERIM, deleted before landing: placeholders of the methods not written yet, so that each branch compiles. */
abstract class RpcGwtServletPending extends XsrfProtectedServiceServlet implements IUnversionedClientApi
{
	public Boolean login(String login, String password) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void logout() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public ILoginData getLoginData() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public String resetPassword(String login) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public String createAccount(String login, String email, String password) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public User getCurrentUser() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public IUnversionedClientSystemGlobals getClientSystemGlobals() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public ServerNotInitializedReason getWhyServerNotInitialized() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public UserNotInitializedReason getWhyUserNotInitialized() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void initializeServer() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void initUser(UserNotInitializedReason reason) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public DMLicenseInfo getServerLicenseInfos() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public String setLicenseCodes(String companyKey, String licenseCodes) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public ArrayList<ProductInfo> getProductList() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void activateProductFirstRun(String licenseToken, String email) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getVMOption(String name) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getInitializeMixPanelJavaScript() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getInitializeDriftJavaScript() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getLogoImageBase64(String imageId, boolean small) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public IDashboardData getDashboardData(boolean includeNews, boolean includeFunFact) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public INewsData getNewsData() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public IFunFactData getFunFactData(String refreshMemento) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<? extends IUnversionedActionItem> filterCurrentUserActionItems(int userId, String filter) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void addUserDashboardColumn(int userId, String column) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void removeUserDashboardColumn(int userId, String column) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Map<Integer, String> getRecentReviewInfo(int userId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void dismissCommitTodo(Integer reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Integer createReview(String title) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public ArrayList<IReviewTemplate> getTemplateList(String filter, int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Integer doCopyReview(int reviewId, int templateId, String title, boolean copyParticipants, boolean copyMaterials, boolean copyCustomFields, boolean copyComments, boolean copyChecklists, boolean copyRemoteSystemItems) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public DMUnversionedReviewSummary getReviewSummary(int reviewId, HashMap<String, ScmConsolidationMethod> consolidationMethods, float changelistTableCharWidth, String updateToken, boolean active) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public DMUnversionedReviewSummary getReviewSummaryEverythingButFiles(int reviewId, float changelistTableCharWidth) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public DMUnversionedReviewMaterials getReviewMaterials(int reviewId, float changelistTableCharWidth) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public DMUnversionedReviewMaterials getReviewMaterials(int reviewId, float changelistTableCharWidth, boolean editMode, HashMap<String, ScmConsolidationMethod> consolidationMethods) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public ArrayList<Integer> getReviewSummaryFileVersions(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public HashMap<String, String> getReviewGeneralInfo(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setReviewTitle(int reviewId, String title) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setReviewTemplate(int reviewId, int templateId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setReviewGroup(int reviewId, String groupGuid) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setReviewAccess(int reviewId, ReviewAccess reviewAccess) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setReviewRestrictUpload(int reviewId, Boolean restrictUpload) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setReviewDeadLine(int reviewId, Date deadline) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setReviewCustomField(int reviewId, CustomField customField) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void deleteReview(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void cancelReview(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void uncancelReview(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void rejectReview(int reviewId, String reason) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void reopenReview(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void startAnnotatingPhase(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Integer finishReviewPhase(int reviewId, ActivityTypeSpec until) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Integer waitReview(int reviewId, ActivityTypeSpec until) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void signReview(int reviewId, String login, String password) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void declineReviewSignOff(int reviewId, String login, String password) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public GroupsList getGroupsList(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public GroupsList getGroupsListForReviewSummary(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Set<String> getGroupEmails(Set<String> groupGuids) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public AddParticipantsData getAddParticipantsData(int reviewId, String userFilter, String groupFilter) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void participantAssign(int reviewId, int userId, String roleSystemName) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void participantChangeRole(int reviewId, int userId, String roleSystemName) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void participantChangeRole(int reviewId, String poolGuid, String oldRoleSystemName, String newRoleSystemName) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void participantRemove(int reviewId, int userId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void participantSetCustomField(int reviewId, int userId, CustomField customField) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void addParticipantFromFileSubscriptions(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void createReviewPoolAssignment(int reviewId, String poolGuid, String roleSystemName) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void removeReviewPoolAssignment(int reviewId, String poolGuid, String roleSystemName) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void takeReviewPoolAssignment(int reviewId, String poolGuid, String roleSystemName) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void reviewParticipantPoke(int reviewId, int userId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void pokeReviewPoolParticipant(int reviewId, String poolGuid) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void reviewParticipantsPoke(int reviewId, ArrayList<Integer> userIds, ArrayList<String> poolGuids) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public String[] createJiraTicket(int reviewId, String projectKey, int[] userIds) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Pair<String, String> getICalTitleAndMessage(int reviewId, int userId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void sendICal(int reviewId, int userId, String title, String message, String startDate, String endDate, boolean allDay, Set<Integer> userIds, Set<String> emails, String location) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void addReviewChecklist(int reviewId, int templateChecklistId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void removeReviewChecklist(int reviewId, Integer checklistId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setChecklistItemStatus(int reviewId, int checklistItemId, boolean status) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void reviewChecklistItemSetCustomField(int reviewId, int checklistItemId, CustomField customField) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public ArrayList<IRemoteSystem> getWorkItemRemoteSystems() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void remoteSystemItemAdd(int reviewId, int userId, int remoteSystemId, String itemKey) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void remoteSystemItemRemove(int reviewId, int userId, int remoteSystemItemId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void remoteSystemItemRefresh(int remoteSystemItemId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public IPullRequestInfo getPullRequestInfoForMerge(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public IPullRequestInfo getPullRequestInfoForClose(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public IExternalIssueInfo getRemoteSystemExternalIssueInfo(int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public String createExternalDefect(ExternalIssueData issue) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Pair<Integer, HashMap<String, Integer>> startFileUpload(int reviewId, ArrayList<String> paths) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void endFileUpload(int reviewId, int changelistId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void uploadURL(int reviewId, String url) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void uploadCheckedInChangelists(int reviewId, int scmConfigId, ArrayList<String> changelists) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void removeChangelists(int reviewId, Set<Integer> changelistIds) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void removeVersion(int reviewId, int versionId, Integer changelistId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public String hideVersions(Set<Integer> versionIds, int reviewId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setAnnotation(int reviewId, int versionId, String annotation) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public DMUnversionedReviewFile getReviewFile(int reviewId, int versionId, ILocator initialLocator, boolean promote, boolean skipHidden, boolean fromCommentLocationLinks) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public DMUnversionedReviewFile getReviewFileRefresh(int reviewId, int versionId, String updateToken, boolean active, DMDiffViewerOptions diffViewerOptions, DiffViewerDisplayMode displayMode) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Integer createUserVersionAction(int reviewId, int versionId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public TextDiff<ColoredSafeHtml> getTextDiff(int reviewId, int afterVersionId, int beforeVersionId, DiffOrientation orientation, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber, boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth, boolean wrapLines) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public ArrayList<ColoredSafeHtml> getTextDiffContexts(int reviewId, int afterVersionId, int beforeVersionId, DiffOrientation orientation, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber, DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth, boolean wrapLines, String contextSpecs) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public ColoredSafeHtml getTextDiffContext(int reviewId, int afterVersionId, int beforeVersionId, int startCurrLine, int startPrevLine, int numLines, DiffOrientation orientation, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber, DisplayOrder displayOrder, boolean syntaxColoring, int tabWidth, boolean wrapLines) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public TextDiff<Pair<ColoredSafeHtml, ColoredSafeHtml>> getSideBySideNonWrappedTextDiff(int reviewId, int afterVersionId, int beforeVersionId, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber, boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Pair<ArrayList<ColoredSafeHtml>, ArrayList<ColoredSafeHtml>> getSideBySideNonWrappedTextDiffContexts(int reviewId, int afterVersionId, int beforeVersionId, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber, DisplayOrder displayOrder, int numLinesContext, boolean syntaxColoring, int tabWidth, String contextSpecs) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Pair<ColoredSafeHtml, ColoredSafeHtml> getSideBySideNonWrappedTextDiffContext(int reviewId, int afterVersionId, int beforeVersionId, int startCurrLine, int startPrevLine, int numLines, String charsetName, boolean ignoreWhitespace, boolean ignoreCapitalization, boolean ignoreSequenceNumber, DisplayOrder displayOrder, boolean syntaxColoring, int tabWidth) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Boolean checkImageDiff(int reviewId, int afterVersionId, int beforeVersionId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public IWorkbookDiff getWorkbookDiff(int reviewId, int afterVersionId, int beforeVersionId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public IWorksheetDiff getWorksheetDiff(int reviewId, int afterVersionId, int beforeVersionId, int side, String sheetName, boolean ignoreWhitespace, boolean ignoreCapitalization) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Pair<IWorksheetDiff, IWorksheetDiff> getWorksheetDiffs(int reviewId, int afterVersionId, int beforeVersionId, String sheetName, Boolean ignoreWhitespace, Boolean ignoreCapitalization) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public QualifiedLocator findNextWorkbookDiff(int reviewId, int afterVersionId, int beforeVersionId, Boolean ignoreWhitespace, Boolean ignoreCapitalization, QualifiedLocator relativeTo, QualifiedLocator bound, boolean forward) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void createComment(int reviewId, String text) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void createCommentAt(Location location, String text, Integer conversationId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void createDefectAt(Location location, String text, ArrayList<CustomField> customFields, Integer conversationId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void acceptAt(Location location, Integer conversationId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void editComment(Integer commentId, String text) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void deleteComment(int commentId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void redactComment(int commentId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateDefect(int defectId, String text, ArrayList<CustomField> customFields) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void deleteDefect(int defectId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void markDefectFixed(int defectId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void markDefectOpen(int defectId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void markDefectExternal(int defectId, String externalName) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void markDefectNotExternal(int defectId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void markConversationRead(int conversationId) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void markConversationsRead(ArrayList<Integer> conversationIds) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void moveConvoByCommentId(Integer reviewId, Integer versionId, Integer commentId, Location location) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void moveConvoByDefectId(Integer reviewId, Integer versionId, Integer defectId, Location location) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public SearchSettings getSearchSettings() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void applySearchSettings(SearchSettings searchSettings) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public List<IWebUITheme> enumWebUIThemes() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public IWebUITheme getWebUITheme() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public IWebUITheme getDefaultWebUITheme() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public IWebUITheme createWebUITheme(String title, String description, IWebUITheme copyFrom) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void saveWebUIThemes(Set<IWebUITheme> themes) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public Boolean deleteWebUITheme(String key) throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void restoreBuiltInWebUIThemes() throws ServiceException, ServiceRuntimeException {
		throw new UnsupportedOperationException("not written yet");
	}
}
