/*
 * Shows one file of a review: it loads the file from the server, builds a ReviewFileModel of the
 * chosen before/after versions and view options, and hosts a conversations sub-activity plus one
 * diff sub-activity picked by file type. start() requests the file asynchronously. Its success
 * callback creates the ModelRefreshManager, the model and an activity refresh context, and wires
 * listeners. Unless setSelectRevisionItem reports that it already reset the diff, it then calls
 * resetVersionUrls, resetConvos and resetDiff in that order, because the diff context is created
 * inside the convos context. Later option, version and checkbox changes rebuild the model through
 * ReviewFileModel.Builder and call resetDiff. A RefreshRunnable polls the server and merges deltas
 * into the shared file, and onStop tears down listeners, sub-activities, link factories and the
 * refresh manager.
 */
package com.welvitro.ccollab.webclient.reviewfile;

import com.google.common.base.Objects;
import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.ResettableEventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.FileType;
import com.welvitro.ccollab.datamodel.client.IAutomaticLink;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.VersionType;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;
import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewFileAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.VersionAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewFileDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewFileNotCorrectException;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.ReviewSummaryChangedEvent;
import com.welvitro.ccollab.webclient.common.SimpleRepeatingCommand;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.activitytracker.IActivityTracker;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.async.AsyncRunnable;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;
import com.welvitro.ccollab.webclient.common.dialog.DialogWithHistoryBackAction;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.AutomaticLinkFactory;
import com.welvitro.ccollab.webclient.common.linkify.FileLinkFactory;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.linkify.ILinkFactory;
import com.welvitro.ccollab.webclient.common.metrics.IMetrics;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.refresh.ModelRefreshManager;
import com.welvitro.ccollab.webclient.common.refresh.SubModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;
import com.welvitro.ccollab.webclient.place.ReviewFilePlace;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;
import com.welvitro.ccollab.webclient.reviewfile.convos.ConvosElementsAggregator;
import com.welvitro.ccollab.webclient.reviewfile.convos.FileConvosActivity;
import com.welvitro.ccollab.webclient.reviewfile.convos.FileLoadEvent;
import com.welvitro.ccollab.webclient.reviewfile.convos.FileLoadEventHandler;
import com.welvitro.ccollab.webclient.reviewfile.convos.IFileConvosView;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.binary.BinaryDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.DocumentDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.ImageDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.ImageOverUnderDiffViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.ImageSideBySideDiffViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.SpreadsheetDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.AbstractTextDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.IAbstractTextDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.dualscroll.DualScrollTextDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.dualscroll.IDualScrollTextDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.singlefile.SingleFileTextDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.singlescroll.ISingleScrollTextDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.singlescroll.SingleScrollTextDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.url.UrlDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.event.DiffReadyEvent;
import com.welvitro.ccollab.webclient.reviewfile.event.SearchReadyEvent;
import com.welvitro.ccollab.webclient.reviewfile.fileHeader.FileComparationModeView;
import com.welvitro.ccollab.webclient.reviewfile.fileHeader.tablecombobox.IsCommitsListBox;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.FileStatusAltVisitor;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.FileStatusSpriteVisitor;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.FileToolbarView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.IDiffViewerAppearance;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.help.HelpPresenter;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.FileOptionsPresenter;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.IFileOptionsView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.WrappingOption;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.search.SearchCompleteEvent;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.search.SearchEvent;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.search.SearchResultSelectedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ReviewFileActivity extends AbstractActivity
	implements IFileConvosView.IFileConvosToolbarListener
{
	//////////////////////////////////////////////////////////////////////////
	//region static
	
	static final String TRACE_SUBSYSTEM = "ReviewFile";
	
	/**
	 * Subsystem and event-group names passed to every metrics.trace call of the first load, from
	 * "constructed" in the constructor to traceEnd in the scheduleJoin runnable, so those
	 * checkpoints are grouped together.
	 */
	static final String TRACE_EVENTGROUP_INITIAL_LOAD = "initialLoad";
	
	static final String LOCAL_SETTINGS_DIFF_ORIENTATION = "diff orientation";
	
	/**
	 * Local-settings key to which start() binds the wrap-lines checkbox through
	 * localSettings.initValue.
	 */
	static final String LOCAL_SETTINGS_WRAP_LINES = "wrap lines";
	
	/**
	 * Used to warn when the first load returns after the activity was cancelled, and when the
	 * file-open action could not be logged.
	 */
	private static final Logger LOGGER = Logger.getLogger(ReviewFileActivity.class.getName());
	
	//endregion
	
	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;
	private final ModelRefreshManager.IModelRefreshManagerFactory<DMUnversionedReviewFile> modelRefreshManagerFactory;
	private final IHtmlLinkifier linkifier;
	private final IActivityTracker activityTracker;
	private final AppPlaceHistoryMapper placeHistoryMapper;
	/**
	 * Settings store scoped to this class, obtained in the constructor; it holds the
	 * highlight-differences flag and the wrap-lines value.
	 */
	private final ILocalSettings localSettings;
	private final PlaceController placeController;
	private final IMetrics metrics;
	private final IReviewFileView view;
	private final FileToolbarView fileToolbarView;
	private final FileComparationModeView fileComparationModeView;
	/**
	 * The one conversations sub-activity of this activity; resetConvos stops it and starts it
	 * again with a new child bus and context.
	 */
	private final FileConvosActivity convosActivity;
	/**
	 * Loads the ordered list of file version ids in the review, which previous/next file
	 * navigation walks through.
	 */
	private final IReviewMaterialsAccessor materialsLoader;
	
	/**
	 * Providers for the diff sub-activities; resetDiff takes an instance from the matching
	 * provider each time it rebuilds the diff, and start() takes one of each scroll variant to
	 * hook its ignore-option checkboxes.
	 */
	private final Provider<SingleScrollTextDiffActivity> singleScrollTextDiffActivityProvider;
	private final Provider<DualScrollTextDiffActivity> dualScrollTextDiffActivityProvider;
	private final Provider<SingleFileTextDiffActivity> singleFileTextDiffActivityProvider;
	private final Provider<DocumentDiffActivity> documentDiffActivityProvider;
	/**
	 * Unlike the providers, the image factory takes the toolbar's current diff orientation, so
	 * image diffs are built for one orientation.
	 */
	private final ImageDiffActivity.ImageDiffActivityFactory imageDiffActivityFactory;
	private final Provider<UrlDiffActivity> urlDiffActivityProvider;
	private final Provider<BinaryDiffActivity> binaryDiffActivityProvider;
	private final Provider<SpreadsheetDiffActivity> spreadsheetDiffActivityProvider;
	
	/**
	 * Used lazily by getOptionsView; stopDiff unbinds and drops the presenter, so the next call
	 * builds a new one.
	 */
	private final Provider<FileOptionsPresenter> optionsPresenterProvider;
	
	/**
	 * Route parameters the activity was created with; they never change after construction and are
	 * the only fields used by equals and hashCode.
	 */
	private final int reviewId;
	private final int initialVersionId;
	private final ILocator initialLocator;
	private final boolean initialPromote;
	
	/**
	 * Local-settings key for the highlight-differences checkbox; loads default to true when
	 * nothing is stored.
	 */
	private final String HIGHLIGHT_DIFF_KEY = "HIGHTLIGHT_DIFFERENCE";
	/**
	 * Sent with the getReviewFile request in start(), so the setter has to be called before
	 * start() to have any effect.
	 */
	private boolean initalfromCommentLocationLinks;
	/**
	 * Also read only by the getReviewFile request in start(); set through setOverlayMode
	 * beforehand.
	 */
	private boolean overlayMode;


	@Inject
	public ReviewFileActivity(IUnversionedClientApiAsync api,
			                  IErrorHandler errorHandler,
			                  ModelRefreshManager.IModelRefreshManagerFactory<DMUnversionedReviewFile> modelRefreshManagerFactory,
			                  IHtmlLinkifier linkifier,
			                  IActivityTracker activityTracker,
			                  IUnversionedClientSystemGlobals systemGlobals,
			                  AppPlaceHistoryMapper placeHistoryMapper,
			                  ILocalSettingsFactory localSettingsFactory,
			                  PlaceController placeController,
			                  IMetrics metrics,
			                  IReviewFileView view,
			                  FileConvosActivity convosActivity,
			                  HelpPresenter helpPresenter,
							  Provider<SingleScrollTextDiffActivity> singleScrollTextDiffActivityProvider,
							  Provider<DualScrollTextDiffActivity> dualScrollTextDiffActivityProvider,
			                  Provider<SingleFileTextDiffActivity> singleFileTextDiffActivityProvider,
			                  Provider<DocumentDiffActivity> documentDiffActivityProvider,
			                  ImageDiffActivity.ImageDiffActivityFactory imageDiffActivityFactory,
			                  Provider<UrlDiffActivity> urlDiffActivityProvider,
			                  Provider<BinaryDiffActivity> binaryDiffActivityProvider,
                              Provider<SpreadsheetDiffActivity> spreadsheetDiffActivityProvider,
			                  Provider<FileOptionsPresenter> optionsPresenterProvider,
                              @Assisted("review")
			                  int reviewId,
			                  @Assisted("version")
			                  int versionId,
			                  @Assisted ILocator locator,
			                  @Assisted boolean promote,
			                  @Assisted IReviewMaterialsAccessor materialsLoader)
	{
		this.api = api;
		this.errorHandler = errorHandler;
		this.modelRefreshManagerFactory = modelRefreshManagerFactory;
		this.linkifier = linkifier;
		this.activityTracker = activityTracker;
		this.placeHistoryMapper = placeHistoryMapper;
		// Settings are keyed by this class, so every ReviewFileActivity shares the same stored
		// highlight and wrap values.
		this.localSettings = localSettingsFactory.getLocalSettings(ReviewFileActivity.class);
		this.placeController = placeController;
		this.metrics = metrics;
		this.systemGlobals = systemGlobals;
		this.view = view;
		view.initialize(localSettingsFactory);
		this.fileToolbarView = view.getFileToolbarView();
		this.fileToolbarView.setHelpView(helpPresenter.getView());
		this.fileComparationModeView = view.getFileComparationModeView();
		this.convosActivity = convosActivity;
		this.materialsLoader = materialsLoader;
		this.singleScrollTextDiffActivityProvider = singleScrollTextDiffActivityProvider;
		this.dualScrollTextDiffActivityProvider = dualScrollTextDiffActivityProvider;
		this.singleFileTextDiffActivityProvider = singleFileTextDiffActivityProvider;
		this.documentDiffActivityProvider = documentDiffActivityProvider;
		this.imageDiffActivityFactory = imageDiffActivityFactory;
		this.urlDiffActivityProvider = urlDiffActivityProvider;
		this.binaryDiffActivityProvider = binaryDiffActivityProvider;
		this.spreadsheetDiffActivityProvider = spreadsheetDiffActivityProvider;
		this.optionsPresenterProvider = optionsPresenterProvider;
		this.reviewId = reviewId;
		this.initialVersionId = versionId;
		this.initialLocator = locator;
		this.initialPromote = promote;
		// Loaded here so the first resetDiff already has the saved flag; resetDiff reloads it only
		// if the field is still null.
		highlightDifferences = localSettings.load(HIGHLIGHT_DIFF_KEY, true);
		view.enableDiffButtons(false);
		view.enableSearchButtons(false);
		
		metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_INITIAL_LOAD, "constructed");
		
		if (diffActivity != null)
		{
			((CheckBox)diffActivity.getView().getNavDiffsOption()).setValue(highlightDifferences);
			((CheckBox)diffActivity.getView().getNavDiffsOption()).addClickHandler(diffCheckboxClickHandler);
		}
	}
		
	/**
	 * Reads orientation, display order and wrap lines from the toolbar and view into a new model
	 * and rebuilds the diff with them, the same as diffOptionChangeHandler. It then also updates
	 * the comparison header.
	 */
	public void updateDiffViewer()
	{
		IDiffViewerAppearance diffViewerAppearance = fileToolbarView.getDiffViewerAppearance();
		
		model = new ReviewFileModel.Builder(model)
			.withDiffOptions(diffViewerAppearance.getDiffOrientation(),
				diffViewerAppearance.getDisplayOrder(),
				view.getWrapLinesOption().getValue())
			.toModel();
		// Must come after the model is replaced, because resetDiff reads the version, file and
		// options from the model.
		resetDiff();
		
		DisplayOrder displayOrder = fileToolbarView.getDiffViewerAppearance().getDisplayOrder();
		// The before version sits on the left only for AFTER_ON_RIGHT; any other order puts it on
		// the right.
		fileComparationModeView.setBeforeAtTheLeft(displayOrder == DisplayOrder.AFTER_ON_RIGHT);
	}
	
	/**
	 * Uses the toolbar's display order only when the current diff view reports a side-by-side
	 * header; every other header type gets AFTER_ON_RIGHT. It reads diffActivity's view, so a diff
	 * must be showing.
	 */
	private DisplayOrder getVersionDisplayOrder()
	{
		if (getDiffHeaderType() == IReviewFileView.DiffHeaderType.SIDE_BY_SIDE)
			return view.getFileToolbarView().getDiffViewerAppearance().getDisplayOrder();
		else
			return DisplayOrder.AFTER_ON_RIGHT;
	}
	
	/**
	 * Points the toolbar's external-diff and download links at the model's review id, after
	 * version and before version. Called whenever the chosen versions change, so the links match
	 * the pair on screen.
	 */
	private void resetVersionUrls()
	{
		FileToolbarView fileToolbarView = view.getFileToolbarView();
		fileToolbarView.setExternalDiffUrl(LegacyUIPlace.getExternalDiffUrl(model.getFile().getReviewId(),
			model.getVersion().getId(),
			model.getBeforeVersion().getId()));
		fileToolbarView.setDownloadUrl(LegacyUIPlace.getDownloadDiffUrl(model.getFile().getReviewId(),
			model.getVersion().getId(),
			model.getBeforeVersion().getId()));
	}
	
	/**
	 * Child bus over the activity bus for the conversations sub-activity; removeHandlers on it
	 * detaches everything convos registered without touching the activity's own handlers.
	 */
	private ResettableEventBus convosEventBus;
	/**
	 * Non-null only while convos run: resetConvos sets it and stopConvos clears it. resetConvos
	 * checks it to decide whether to stop first, and resetDiff uses it as the parent of the diff
	 * context.
	 */
	private SubModelRefreshContext<? extends IReviewFileModel> convosActivityContext;
	/**
	 * Restarts the conversations sub-activity against the current model. Any running instance is
	 * stopped, then it is started with a new child bus and a context derived from the activity
	 * context, and this activity becomes its toolbar listener. The context field must already be
	 * set, which happens in start's success callback.
	 */
	private void resetConvos()
	{
		if (convosActivityContext != null)
			stopConvos();
		
		convosEventBus = new ResettableEventBus(eventBus);
		convosActivityContext = new SubModelRefreshContext<IReviewFileModel>(context, model);
		convosActivity.start(convosEventBus, convosActivityContext);
		convosActivity.setToolbarListener(this);
	}
	
	/**
	 * Passes the pointer/drag tool choice to the diff types that support it. Document diffs also
	 * get the current display order. Image diffs get it only when their view is the side-by-side
	 * or the over-under implementation, and every other diff type ignores it.
	 */
	public void setMouseToolType(IPagedImageDiffSideView.ToogleButtonType type, boolean isLock)
	{
		if (diffActivity instanceof DocumentDiffActivity)
		{
			DisplayOrder displayOrder = fileToolbarView.getDiffViewerAppearance().getDisplayOrder();
		
			((DocumentDiffActivity)diffActivity).setMouseToolType(type, isLock, displayOrder);
		}
		else if (diffActivity instanceof ImageDiffActivity)
		{
			if (diffActivity.getView() instanceof ImageSideBySideDiffViewImpl)
				((ImageSideBySideDiffViewImpl)diffActivity.getView()).setMouseToolType(type, isLock);
			else if (diffActivity.getView() instanceof ImageOverUnderDiffViewImpl)
				((ImageOverUnderDiffViewImpl)diffActivity.getView()).setMouseToolType(type, isLock);
		}
	}
	
	/**
	 * Stored only; start() sends it with the getReviewFile request.
	 */
	public void setFromCommentLocationLinks(boolean fromCommentLocationLinks)
	{
		initalfromCommentLocationLinks = fromCommentLocationLinks;
	}
	
	public void setOverlayMode(boolean overlayMode)
	{
		this.overlayMode = overlayMode;
	}
	
	/**
	 * Dispatches the zoom level the same way setMouseToolType dispatches the tool: document diffs
	 * directly, image diffs through their two concrete view types, others not at all.
	 */
	public void setZoomLevel(PagedImageDiffZoomLevel zoomLevel)
	{
		if (diffActivity instanceof DocumentDiffActivity)
		{
			((DocumentDiffActivity)diffActivity).setZoomLevel(zoomLevel);
		}
		else if (diffActivity instanceof ImageDiffActivity)
		{
			if (diffActivity.getView() instanceof ImageSideBySideDiffViewImpl)
				((ImageSideBySideDiffViewImpl)diffActivity.getView()).setZoomLevel(zoomLevel);
			else if (diffActivity.getView() instanceof ImageOverUnderDiffViewImpl)
				((ImageOverUnderDiffViewImpl)diffActivity.getView()).setZoomLevel(zoomLevel);
		}
	}
	
	/**
	 * Called when another version pair is picked. The selected locator is remapped first, while
	 * the model still holds the old versions it compares against; the model and its dependants are
	 * rebuilt afterwards.
	 */
	public void changeDiffViewerFileVersions(final IVersion beforeVersion, final IVersion afterVersion, final ChangeType changeType)
	{
		updateSelectorLocator(beforeVersion, afterVersion);
		versionChangeHandlerFinisher(beforeVersion, afterVersion, changeType);
	}
	
	/**
	 * Builds a model with the new versions and change type, then refreshes toolbar URLs, convos
	 * and diff in that order; resetDiff must follow resetConvos because the new diff context is
	 * nested in the new convos context.
	 */
	private void versionChangeHandlerFinisher(final IVersion beforeVersion, final IVersion afterVersion, final ChangeType changeType)
	{
		model =
			new ReviewFileModel.Builder(model).withVersion(afterVersion).withBeforeVersion(beforeVersion)
				.withFileChangeType(changeType).toModel();
		resetVersionUrls();
		resetConvos();
		resetDiff();
	}
	
	/**
	 * Keeps the selected conversation's position valid in the new versions. An overall selection
	 * needs no remapping, and a selection with no conversation is left as it is. For a coordinate
	 * locator, each side whose version id changed takes the conversation's locator in the new
	 * version. Example: before 3, after 5 changed to before 3, after 7 replaces only the after
	 * locator and keeps the origin, with origin version 3.
	 */
	private void updateSelectorLocator(final IVersion beforeVersion, final IVersion afterVersion)
	{
		QualifiedLocator selectedLocator = model.getSelectedLocator();
		ILocator locator = selectedLocator.getLocator();
		if (LocatorType.OVERALL.equals(locator.getType()))
			return;
		
		// Reads from refreshManager, so this works only after the first load succeeded.
		DMConversation convo = refreshManager.getModel().getConversation(selectedLocator);
		if (convo != null)
		{
			if (LocatorType.COORDINATE.equals(locator.getType()))
			{
				ILocator originLocator = selectedLocator.getOriginLocator();
				if (model.getBeforeVersion().getId() != beforeVersion.getId())
					originLocator = convo.getLocator(beforeVersion);
				if (model.getVersion().getId() != afterVersion.getId())
					locator = convo.getLocator(afterVersion);
				QualifiedLocator newSelectedLocator = new QualifiedLocator(locator, originLocator, beforeVersion.getId());
				model.setSelectedLocator(newSelectedLocator);
			}
			else
			{
				// For line and other non-coordinate locators only the after side matters, so a
				// change in the before version alone keeps the selection.
				if (model.getVersion().getId() != afterVersion.getId())
				{
					QualifiedLocator newSelectedLocator = new QualifiedLocator(convo, afterVersion);
					model.setSelectedLocator(newSelectedLocator);
				}
			}
		}
	}
	
	/**
	 * The current diff sub-activity. It is null before the first resetDiff and after stopDiff; the
	 * page and line methods dereference it directly, so they assume a diff is showing.
	 */
	private AbstractDiffActivity diffActivity;
	private SubModelRefreshContext<? extends IReviewFileModel> diffActivityContext;
	/**
	 * File type of the shown version, set at the top of resetDiff; goToLineIncrementally uses it
	 * to allow line stepping only for TEXT.
	 */
	private FileType diffViewerType;
	
	/**
	 * Replaces the diff sub-activity to match the current model and toolbar. It stops the old one,
	 * clears search state, creates a child bus and picks an activity by visiting the after
	 * version's file type. Each branch sets which toolbar controls are enabled, and every branch
	 * except document fires DiffReadyEvent(true) to enable the diff buttons. The new activity
	 * starts in a context nested in the convos context; then toolbar labels, the highlight
	 * checkbox, mouse tool, zoom and a refresh are applied.
	 */
	public void resetDiff()
	{
		diffViewerType = model.getVersion().getFileType();
		
		// Captured before stopDiff nulls the field, so the new activity can take over state from
		// it through initDiffState.
		final AbstractDiffActivity<?, ?, ?> previousDiffActivity = diffActivity;
		
		// The context field is null before the first diff and after stopDiff, so it tells whether
		// there is an old diff to stop.
		if (diffActivityContext != null)
			stopDiff();
		
		// Search hits belong to the old view, so the counts go to 0 of 0 and the needle is
		// cleared; searching for the same text again then fires a new SearchEvent instead of
		// stepping to a stored hit.
		currentSearchResult = 0;
		numSearchResults = 0;
		searchNeedle = null;
		
		fileToolbarView.setSearchResult(currentSearchResult, numSearchResults);
		
		diffEventBus = new ResettableEventBus(eventBus);
		
		diffActivity = diffViewerType.accept(new FileType.IDiffViewerTypeVisitor<AbstractDiffActivity<?, ?, ?>>()
		{
			// Documents keep the display button and the document/image options but disable the
			// orientation choice, and this branch fires no DiffReadyEvent.
			@Override
			public DocumentDiffActivity visitDocument()
			{
				fileToolbarView.enableDisplayButton(true);
				view.enableDocumentAndImageDisplayOptions(true);
				IDiffViewerAppearance diffViewerAppearance = fileToolbarView.getDiffViewerAppearance();
				diffViewerAppearance.enableOrientation(false);
				return documentDiffActivityProvider.get();
			}

			// Spreadsheets keep the display button, disable the document/image options and
			// orientation, and enable the diff buttons at once.
			@Override
			public AbstractDiffActivity<?, ?, ?> visitSpreadsheet()
			{
				fileToolbarView.enableDisplayButton(true);
				view.enableDocumentAndImageDisplayOptions(false);
				IDiffViewerAppearance diffViewerAppearance = fileToolbarView.getDiffViewerAppearance();
				diffViewerAppearance.enableOrientation(false);
				eventBus.fireEvent(new DiffReadyEvent(true));
				return spreadsheetDiffActivityProvider.get();
			}

			// Images enable orientation, and the chosen orientation is fixed into the new activity
			// by the factory; changing it later goes through resetDiff again.
			@Override
			public ImageDiffActivity visitImage()
			{
				fileToolbarView.enableDisplayButton(false);
				view.enableDocumentAndImageDisplayOptions(true);
				IDiffViewerAppearance diffViewerAppearance = fileToolbarView.getDiffViewerAppearance();
				diffViewerAppearance.enableOrientation(true);
				eventBus.fireEvent(new DiffReadyEvent(true));
				return imageDiffActivityFactory.create(diffViewerAppearance.getDiffOrientation());
			}

			@Override
			public UrlDiffActivity visitUrl()
			{
				fileToolbarView.enableDisplayButton(false);
				view.enableDocumentAndImageDisplayOptions(false);
				IDiffViewerAppearance diffViewerAppearance = fileToolbarView.getDiffViewerAppearance();
				diffViewerAppearance.enableOrientation(false);
				eventBus.fireEvent(new DiffReadyEvent(true));
				return urlDiffActivityProvider.get();
			}

			@Override
			public BinaryDiffActivity visitBinary()
			{
				fileToolbarView.enableDisplayButton(false);
				view.enableDocumentAndImageDisplayOptions(false);
				IDiffViewerAppearance diffViewerAppearance = fileToolbarView.getDiffViewerAppearance();
				diffViewerAppearance.enableOrientation(false);
				eventBus.fireEvent(new DiffReadyEvent(true));
				return binaryDiffActivityProvider.get();
			}
			
			// Text diffs fire FileLoadEvent, which the handler from start() answers by re-enabling
			// convo elements, then enable the diff buttons and pick one of three layouts.
			@Override
			public AbstractTextDiffActivity<?, ?, ?> visitText()
			{
				fileToolbarView.enableDisplayButton(true);
				view.enableDocumentAndImageDisplayOptions(false);
				IDiffViewerAppearance diffViewerAppearance = fileToolbarView.getDiffViewerAppearance();
				diffViewerAppearance.enableOrientation(true);
				
				eventBus.fireEvent(new FileLoadEvent());
				eventBus.fireEvent(new DiffReadyEvent(true));
				
				int numVersions = model.getFile().getVersions().size();
				
				// A file with one version, or with two where the shown version is a deletion, has
				// nothing to compare, so a single-version view is used. Example: versions [added,
				// deleted] with the deleted one shown gives 2 and DELETED, so SINGLE_VERSION.
				if (numVersions == 1 ||
					(numVersions == 2 && model.getVersion().getChangeType() == ChangeType.DELETED))
				{
					SingleFileTextDiffActivity singleFileTextDiffActivity = singleFileTextDiffActivityProvider.get();
					singleFileTextDiffActivity.setDiffHeaderType(IReviewFileView.DiffHeaderType.SINGLE_VERSION);
					return singleFileTextDiffActivity;
				}
				else
				{
					IVersion overLeftVersion = model.getBeforeVersion();
					IVersion underRightVersion = model.getVersion();
					
					// Identical versions on both sides also get the single-file view, but with a
					// header that follows the orientation; getHeaderType gives null for an
					// orientation that is neither over-under nor side-by-side.
					if (overLeftVersion.equals(underRightVersion))
					{
						SingleFileTextDiffActivity singleFileTextDiffActivity = singleFileTextDiffActivityProvider.get();
						singleFileTextDiffActivity.setDiffHeaderType(getHeaderType());
						return singleFileTextDiffActivity;
					}
					else if (!view.getWrapLinesOption().getValue()
							 && fileToolbarView.getDiffViewerAppearance().getDiffOrientation() == DiffOrientation.SIDE_BY_SIDE)
					{
						return dualScrollTextDiffActivityProvider.get();
					}
					else
					{
						return singleScrollTextDiffActivityProvider.get();
					}
				}
			}
		});
		
		// Falls back to the stored flag, default true, when the field has not been set yet.
		if (highlightDifferences == null)
			highlightDifferences = localSettings.load(HIGHLIGHT_DIFF_KEY, true);

		diffActivity.setDifferenceHighlight(highlightDifferences);
		
		diffActivity.setDisplayOrder(fileToolbarView.getDiffViewerAppearance().getDisplayOrder());
		
		// The parent is the convos context, so resetConvos has to run before the first resetDiff.
		diffActivityContext = new SubModelRefreshContext<IReviewFileModel>(convosActivityContext, model);
		diffActivity.start(diffEventBus, diffActivityContext);
		
		// Only done when a diff existed before, so the first diff of the activity starts with its
		// own defaults.
		if (previousDiffActivity != null)
			diffActivity.initDiffState(previousDiffActivity);
		
		fileToolbarView.setFilePath(model.getVersion().getPath());
        // Status icon and alt text come from the file's overall change type, not from the shown
        // version's.
        fileToolbarView.setFileStatusSprite(model.getFile().getChangeType().accept(new FileStatusSpriteVisitor()));
		fileToolbarView.setFileStatusAlt(model.getFile().getChangeType().accept(new FileStatusAltVisitor()));
		((CheckBox)diffActivity.getView().getNavDiffsOption()).setValue(highlightDifferences);
		
		// The convos activity is handed the new diff so it works against the view that is now on
		// screen.
		view.setDiff(diffActivity.getView());
		convosActivity.setDiffActivity(diffActivity);
		
		boolean isLock = fileToolbarView.isDragLockButtonDown();
		// Drag when the toolbar's drag-zoom button is down, otherwise pointer; together with the
		// zoom below, this makes the new view match the toolbar.
		IPagedImageDiffSideView.ToogleButtonType toogleButtonType = fileToolbarView.isDragZoomButtonDown() ? IPagedImageDiffSideView.ToogleButtonType.DRAG : IPagedImageDiffSideView.ToogleButtonType.POINTER;
		setMouseToolType(toogleButtonType, isLock);
		setZoomLevel(fileToolbarView.getZoomLevel());
		// Uses refreshManager, so resetDiff can run only after the first load succeeded.
		refreshManager.scheduleRefresh();
	}
	
	/**
	 * Maps OVER_UNDER and SIDE_BY_SIDE to the header of the same name; any other orientation gives
	 * null.
	 */
	private IReviewFileView.DiffHeaderType getHeaderType()
	{
		IDiffViewerAppearance diffViewerAppearance = fileToolbarView.getDiffViewerAppearance();
		if (diffViewerAppearance.getDiffOrientation() == DiffOrientation.OVER_UNDER)
			return IReviewFileView.DiffHeaderType.OVER_UNDER;
		else if (diffViewerAppearance.getDiffOrientation() == DiffOrientation.SIDE_BY_SIDE)
			return IReviewFileView.DiffHeaderType.SIDE_BY_SIDE;
		else
			return null;
	}
	
	/**
	 * Two activities are equal when they were created for the same review, version, locator and
	 * promote flag; state that changes later, such as the model, is not compared.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ReviewFileActivity))
			return false;

		final ReviewFileActivity aobj = (ReviewFileActivity)obj;
		return (aobj.reviewId == reviewId)
			&& (aobj.initialVersionId == initialVersionId)
			&& (aobj.initialPromote == initialPromote)
			&& (Objects.equal(aobj.initialLocator, initialLocator));
	}
	
	/**
	 * Hashes the same four fields equals compares, so equal activities hash alike.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hashCode(reviewId, initialVersionId, initialLocator, initialPromote);
	}
	
	/**
	 * Header type reported by the current diff view; diffActivity must not be null.
	 */
	private IReviewFileView.DiffHeaderType getDiffHeaderType()
	{
		return diffActivity.getView().getHeaderType();
	}
	
	//////////////////////////////////////////////////////////////////////////
	//region Model
	
	private IReviewFileListener newVersionAvailableListener = new ReviewFileAdapter()
	{
		// Registered near the end of the first load; when versions are added to the file it shows
		// a popup built from the file's change information.
		@Override
		public void versionsAdded(IReviewFile review, ArrayList<? extends IVersion> newVersions)
		{
			view.popupNewVersionAvailable(review.getFileChangeInformation());
		}
	};
	
	/**
	 * Keeps the version selectors, the commits list and the path link factory in step with changes
	 * to the shared file model.
	 */
	private IReviewFileListener listener = new ReviewFileAdapter()
	{
        // Rebuilds the header's versions and the commits list, then replaces the choices in both
        // version combos with the file's changed versions and those of the commits combo with the
        // COMMITS-mode entries. fillinChangeDataList must run before the commits combo is fed,
        // since it refills versionChangeDataList.
        private void updateVersions(IReviewFile reviewFile)
        {
            fileComparationModeView.fillinVersions(reviewFile);
            fillinChangeDataList(reviewFile);
            List<IVersion> changedVersions = model.getFile().getChangedVersions();
            getOverLeftVersionSelect().setAcceptableValues(changedVersions);
            getUnderRightVersionSelect().setAcceptableValues(changedVersions);
            getSimpleDiffComboBox().setAcceptableValues(versionChangeDataList);
        }

		@Override
		public void reviewPathVersionIdsAdded(IReviewFile review, Map<String, Integer> newReviewPathVersionIds)
		{
			// Only with the linkifier on: a FileLinkFactory is built from the given
			// path-to-version-id map and registered under the activity context, and the field
			// keeps it so it can be removed later.
			if (linkifier.isEnabled())
			{
				reviewPathLinkFactory = FileLinkFactory.create(reviewId, null, newReviewPathVersionIds, placeHistoryMapper);
				linkifier.addLinkFactory(reviewPathLinkFactory, context);
			}
		}

		@Override
		public void reviewPathVersionIdsRemoved(IReviewFile review, Map<String, Integer> removedReviewPathVersionIds)
		{
			// A removal is handled by dropping the current factory and building a new one from the
			// file's whole remaining map, not by editing the old one.
			if (linkifier.isEnabled())
				linkifier.removeLinkFactory(reviewPathLinkFactory);
			reviewPathVersionIdsAdded(review, review.getReviewPathVersionIds());
		}
        
        @Override
        public void fileChangeInformationChanged(IReviewFile file, IFileChangeInformation fileChangeInformation)
        {
            // Selects the new default change item in the comparison header.
            fileComparationModeView.setSelectRevisionItem(fileChangeInformation.getDefaultChangedData());
        }
        
        @Override
        public void versionsAdded(IReviewFile reviewFile, ArrayList<? extends IVersion> addedVersions)
        {
            updateVersions(reviewFile);
        }
        
        @Override
        public void versionsRemoved(IReviewFile reviewFile, ArrayList<? extends IVersion> removedVersions)
        {
            updateVersions(reviewFile);
        }
	};
	
	private FileOptionsPresenter optionsPresenter;
	/**
	 * Set in start and cleared in onCancel and onStop; the getReviewFile callbacks check it to
	 * drop a response that arrives after the activity ended.
	 */
	private boolean running;
	/**
	 * Zero-based index of the selected hit among numSearchResults hits for searchNeedle; resetDiff
	 * clears all three and SearchCompleteEvent sets them.
	 */
	private int currentSearchResult = 0;
	private String searchNeedle = null;
	private int numSearchResults = 0;
	/**
	 * Current view state, replaced through ReviewFileModel.Builder on each option or version
	 * change; only the selected locator is set in place, by updateSelectorLocator.
	 */
	private ReviewFileModel model;
	/**
	 * The bus passed to start(); the convos and diff child buses wrap it.
	 */
	private EventBus eventBus;
	/**
	 * Given by the convos view through setWidgetElements; attached to every LocatorSelectedEvent
	 * and re-enabled after navigation and file loads.
	 */
	private ConvosElementsAggregator convosElementsAggregator;
	/**
	 * The change-data entries whose display mode is COMMITS; the commits combo box is fed from
	 * this list.
	 */
	List<IFileChangeData> versionChangeDataList = new ArrayList<>();
	
	/**
	 * Clears the list before anything else, so a null change-data list leaves it empty rather than
	 * holding the previous file's entries.
	 */
	private void fillinChangeDataList(IReviewFile reviewFile)
	{
		versionChangeDataList.clear();
		List<IFileChangeData> fileChangeDataList = reviewFile.getFileChangeInformation().getFileChangeDataList();
		if (fileChangeDataList == null)
			return;
		
		for (IFileChangeData fileChangeData : fileChangeDataList)
		{
			if (fileChangeData.getDiffViewerDisplayMode() == DiffViewerDisplayMode.COMMITS)
				versionChangeDataList.add(fileChangeData);
		}
	}
	//endregion
	
	//region Location change handler
	private final LocatorSelectedEvent.Handler locatorSelectedHandler = new LocatorSelectedEvent.Handler()
	{
		// Attaches the current aggregator to every LocatorSelectedEvent on the activity bus,
		// including those goToLocation fires; it is registered only once the first load succeeded.
		@Override
		public void onLocatorSelected(LocatorSelectedEvent event)
		{
			event.setAggregator(convosElementsAggregator);
		}
	};
	
	//endregion
	
	
	private final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
	
	//region versionListener
	private final IVersionListener versionListener = new VersionAdapter()
	{
		// A version type change can change which versions count as changed, so each combo gets the
		// new choices and then its previous selection back; setting the value after the choices
		// keeps the user's pick. The commits combo is re-fed the current versionChangeDataList the
		// same way.
		@Override
		public void versionTypeChanged(IVersion version, VersionType newVersionType)
		{
			List<IVersion> changedVersions = version.getReviewFile().getChangedVersions();
			IVersion selectedVersion = getOverLeftVersionSelect().getValue();
			getOverLeftVersionSelect().setAcceptableValues(changedVersions);
			getOverLeftVersionSelect().setValue(selectedVersion);
			
			selectedVersion = getUnderRightVersionSelect().getValue();
			getUnderRightVersionSelect().setAcceptableValues(changedVersions);
			getUnderRightVersionSelect().setValue(selectedVersion);
			
            IFileChangeData selectedFileChange = getSimpleDiffComboBox().getValue();
            getSimpleDiffComboBox().setAcceptableValues(versionChangeDataList);
            getSimpleDiffComboBox().setValue(selectedFileChange);
		}
	};

	//endregion
	
	private final IUnversionedClientSystemGlobals systemGlobals;
	/**
	 * The review-path link factory currently registered with the linkifier, if any; onStop removes
	 * it.
	 */
	private ILinkFactory reviewPathLinkFactory = null;
	
	/**
	 * Activity-level refresh context made in the load callback; parent of the convos context,
	 * owner of the link factories and the target of incremental updates.
	 */
	private IModelRefreshContext<? extends IReviewFile> context;
	/**
	 * Ordered version ids of the files in the review; null until materialsLoader answers, which
	 * keeps the next/previous file buttons on "Loading...".
	 */
	private List<Integer> fileVersions;
	/**
	 * Created in the load callback and set to null in onStop; it owns the shared
	 * DMUnversionedReviewFile that model, listeners and refreshes read.
	 */
	private ModelRefreshManager<DMUnversionedReviewFile> refreshManager;
	/**
	 * Child bus of the current diff sub-activity, replaced on each resetDiff.
	 */
	private ResettableEventBus diffEventBus;

	/**
	 * Wires handlers, then asks the server for the file. Most setup happens in the success
	 * callback, because the model, refresh manager and contexts all need the loaded file. Handlers
	 * for file load, search, diff-ready and search-ready are added straight to the activity bus,
	 * while the wrap-lines and ignore-option handlers go into handlerRegistration, which onStop
	 * removes.
	 */
	@Override
	public void start(AcceptsOneWidget panel, final EventBus eventBus)
	{
        // Clears any revision item left from a previous run before the new file's items arrive.
        fileComparationModeView.setSelectRevisionItem(null);
        fileComparationModeView.setReviewId(reviewId);
		running = true;

		metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_INITIAL_LOAD, "starting");

		this.eventBus = eventBus;
		
		// Re-enables the convos elements whenever a file load finishes, provided the convos view
		// has already given an aggregator.
		eventBus.addHandler(FileLoadEvent.TYPE, new FileLoadEventHandler()
		{
			@Override
			public void onFileLoadFinishing(FileLoadEvent event)
			{
				if (convosElementsAggregator != null)
				{
					convosElementsAggregator.enableAllElements();
				}
			}
		});
		
		view.setPresenter(this);
		
		// Binds the wrap-lines checkbox to its stored value, with true as the default, and keeps
		// the registration for removal in onStop.
		handlerRegistration.add(localSettings.initValue(view.getWrapLinesOption(), LOCAL_SETTINGS_WRAP_LINES, true,
			false));
		
		// Any wrap-lines change rebuilds the model and the diff through diffOptionChangeHandler.
		handlerRegistration.add(view.getWrapLinesOption().addValueChangeHandler(getDiffOptionHandler()));
		
		initSingleScrollTextDiffActivityProvider();
		initDualScrollTextDiffActivityProvider();
        
		// The review label is "#" plus the id, for example "#42", linked to the review summary's
		// history token.
		fileToolbarView.setReview("#" + reviewId,
			placeHistoryMapper.getToken(new ReviewSummaryPlace(reviewId)));
		
		// Sends the route parameters plus the two flags set through the setters; the answer may
		// arrive after the activity was cancelled.
		api.getReviewFile(reviewId, initialVersionId, initialLocator, initialPromote, initalfromCommentLocationLinks, overlayMode,
				new AsyncCallback<DMUnversionedReviewFile>()
				{
					@Override
					public void onSuccess(DMUnversionedReviewFile reviewFile)
					{
						// A null file means this version is hidden from the user: a popup sends
						// them back to the review summary and nothing else is set up. This is
						// checked before running, so the popup shows even after cancellation.
						if (reviewFile == null)
						{
							String reviewSummaryURL = WebClientUtils.getPlaceUrl(placeHistoryMapper, new ReviewSummaryPlace(reviewId));
							PopupErrorHandler.popupError("Access to the hidden file forbidden", "This version of file is hidden from review. You'll be redirected to the previous page.", new DialogWithHistoryBackAction(reviewSummaryURL), null);
							
							return;
						}
						else if (!running)
						{
							LOGGER.warning("getReviewFile(...) returned but activity has been canceled - aborting");
							return;
						}

                        
                        fileComparationModeView.fillinVersions(reviewFile);
                        fillinChangeDataList(reviewFile);
                        IFileChangeInformation fileChangeInformation = reviewFile.getFileChangeInformation();
                        IFileChangeData simpleModeSelectedItem = fileChangeInformation.getDefaultChangedData();
                        fileComparationModeView.initializeSimpleModeToolbar(fileChangeInformation);
                        // The default change item decides the first before/after pair; its
                        // previous and current version ids are looked up among the versions just
                        // filled into the header.
                        IVersion beforeVersion = fileComparationModeView.findExistingVersion(simpleModeSelectedItem.getPreviousVersionId());
                        IVersion afterVersion = fileComparationModeView.findExistingVersion(simpleModeSelectedItem.getCurrentVersionId());
                            
						metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_INITIAL_LOAD, "loaded data");
						
						// From here the refresh manager holds the shared file, and the model below
						// reads it back from refreshManager.getModel().
						refreshManager = modelRefreshManagerFactory.create(new RefreshRunnable());
						refreshManager.setModel(reviewFile);

						IDiffViewerAppearance diffViewerAppearance = fileToolbarView.getDiffViewerAppearance();
						DisplayOrder displayOrder = diffViewerAppearance.getDisplayOrder();
						// Must be computed before the model, which takes the selected locator as a
						// constructor argument.
						QualifiedLocator selectedLocator = generateSelectedLocatorForVersion(reviewFile, afterVersion, beforeVersion);
						
						model = new ReviewFileModel(
							refreshManager.getModel(),
							afterVersion,
							beforeVersion,
							selectedLocator,
							diffViewerAppearance.getDiffOrientation(),
							displayOrder,
							view.getWrapLinesOption().getValue(),
                            simpleModeSelectedItem.getChangeType(),
							reviewFile.getDiffViewerOptions());
                           
						// The server gives the interval in seconds and the manager takes
						// milliseconds, so 30 becomes 30000.
						refreshManager.setRefreshInterval(reviewFile.getRefreshInterval() * 1000);
						refreshManager.start();

						// fire a ReviewSummaryChangedEvent on the activity's event bus after each refresh
						context = new SubModelRefreshContext<IReviewFile>(refreshManager)
						{
							@Override
							public <T> AsyncCallback<T> refreshAfter(AsyncCallback<T> callback)
							{
								
								// The parent's wrapping is applied first and the event wrapper
								// goes around it, so the ReviewSummaryChangedEvent hook sits
								// outside the parent's refresh handling.
								callback = super.refreshAfter(callback);
								callback = new AsyncCallbackWrapper<T>(callback)
								{
									@Override
									protected void afterCallback()
									{
										eventBus.fireEvent(new ReviewSummaryChangedEvent(reviewId));
									}
								};
								return callback;
							}
						};
						
						// Automatic links are registered under the activity context; onStop
						// removes each one again.
						if (linkifier.isEnabled())
						{
							for (IAutomaticLink link : reviewFile.getAutomaticLinks())
							{
								AutomaticLinkFactory.add(linkifier, link, context);
							}
						}
						
						// Discards the user activity gathered while loading, so the first refresh
						// reports only what happened after the file was shown.
						activityTracker.readAndReset();

						eventBus.addHandler(LocatorSelectedEvent.TYPE, locatorSelectedHandler);
						
                        // Returns whether selecting the item already rebuilt the diff; the flag
                        // keeps the block below from building it a second time.
                        boolean isResetDiffExecuted = fileComparationModeView.setSelectRevisionItem(simpleModeSelectedItem);
                        
                        IsCustomValueListBox<IFileChangeData> simpleDiffCombobox = getSimpleDiffComboBox();
                        // Only the table-style commits list box takes the column layout from the
                        // change information.
                        if (simpleDiffCombobox instanceof IsCommitsListBox)
                        {
                            ((IsCommitsListBox)simpleDiffCombobox).initializeColumns(fileChangeInformation.getColumns());
                        }
                        simpleDiffCombobox.setAcceptableValues(versionChangeDataList);
                        simpleDiffCombobox.setValue(simpleModeSelectedItem);
                        
						// The two listeners and the per-version listener added here are removed by
						// matching calls in onStop.
						reviewFile.addReviewFileListener(listener);
						ReviewFileAdapter.init(reviewFile, listener);
						ReviewFileAdapter.allHelper(reviewFile).allVersions().addVersionListener(versionListener, false);

                        if (!isResetDiffExecuted)
                        {
                            resetVersionUrls();
                            metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_INITIAL_LOAD, "starting convos");
                            resetConvos();
                            metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_INITIAL_LOAD, "started convos");
                            
                            metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_INITIAL_LOAD, "starting diff");
                            resetDiff();
                            metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_INITIAL_LOAD, "started diff");
                        }
						
                        PagedImageDiffZoomLevel zoomLevel = fileToolbarView.getZoomLevel(); 
						// Zoom falls back to the system's default scale when none is set, or when
						// it is the built-in default that did not come from local storage; a
						// stored zoom is kept.
						if (zoomLevel == null || (Objects.equal(zoomLevel, PagedImageDiffZoomLevel.DEFAULT_ZOOM_LEVEL) && !fileToolbarView.isZoomFromLocalStorage()))
						{
							fileToolbarView.setZoomLevel(systemGlobals.getDiffViewerDefaultScale());
						}

						// Cleared after this first check, so the from-storage flag only affects
						// this load.
						if (fileToolbarView.isZoomFromLocalStorage())
						{
							fileToolbarView.setIsZoomFromLocalStorage(false);
						}

						// Added after the initial state is built, so the new-version popup is tied
						// to versions added later.
						reviewFile.addReviewFileListener(newVersionAvailableListener);

						// The first call shows "Loading..." on both file buttons, since
						// fileVersions is still null.
						updateFileNavButtonsEnablement();
						
						// When the version list arrives it is stored and the file buttons are
						// recomputed from its real indexes; failures go to
						// errorHandler.defaultError.
						materialsLoader.loadFileVersions(
								context.ifActive(errorHandler.defaultError(new SuccessCallback<List<Integer>>()
								{
									@Override
									public void onSuccess(List<Integer> result)
									{
										fileVersions = result;
										updateFileNavButtonsEnablement();
									}
								})));
						
						// The view is put on the page only after the synchronous setup, so it does
						// not show before the model exists.
						panel.setWidget(view);
						
						metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_INITIAL_LOAD, "end synchronous init");
						// The initial-load trace group is closed from the runnable passed to
						// scheduleJoin.
						refreshManager.scheduleJoin(new Runnable()
						{
							@Override
							public void run()
							{
								metrics.traceEnd(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_INITIAL_LOAD);
							}
						});
					}

					@Override
					public void onFailure(Throwable caught)
					{
						// A failure after the activity stopped is dropped; known missing-review
						// and missing-file errors show a redirect popup, anything else goes to the
						// error handler.
						if (!running)
							return;

						if (!handleApiError(caught))
						{
							errorHandler.onError(caught);
						}
					}
				});
		
		view.addKeyUpListener();
		
		// A search reports its needle, hit count and first hit; keeping the needle makes a repeat
		// search for the same text step to the next hit instead of searching again.
		eventBus.addHandler(SearchCompleteEvent.TYPE, new SearchCompleteEvent.ISearchCompleteHandler()
		{
			@Override
			public void searchComplete(final String needle, final int numResults, final int firstResult)
			{
				numSearchResults = numResults;
				searchNeedle = needle;
				currentSearchResult = firstResult;
				goToSearchResult();
			}
		});
		
		// Only when user file activity logging is on; a failure is just logged and does not stop
		// the page.
		if (systemGlobals.getEnableUserFileActivityLog())
		{
			api.createUserVersionAction(initialVersionId, reviewId, new AsyncCallback<Integer>()
			{
					@Override
					public void onSuccess(Integer userVersionActionId)
					{
					}
	
					@Override
					public void onFailure(Throwable caught)
					{
						LOGGER.severe("Version opening action haven't been logged in system!");
					}
				});
		}
		
		// Diff sub-activities fire DiffReadyEvent to switch the diff buttons the constructor
		// disabled.
		eventBus.addHandler(DiffReadyEvent.TYPE, new DiffReadyEvent.DiffReadyHandler()
		{
			@Override
			public void update(Boolean status)
			{
				view.enableDiffButtons(status);
			}
		});
		
		eventBus.addHandler(SearchReadyEvent.TYPE, new SearchReadyEvent.SearchReadyHandler()
		{
			@Override
			public void update(Boolean status)
			{
				view.enableSearchButtons(status);
			}
		});
		
		metrics.trace(TRACE_SUBSYSTEM, TRACE_EVENTGROUP_INITIAL_LOAD, "started");
		
		// The comparison header's side follows the toolbar's display order right away, before the
		// file has loaded.
		fileToolbarView.onStartActivity();
		DisplayOrder displayOrder = fileToolbarView.getDiffViewerAppearance().getDisplayOrder();
		fileComparationModeView.setBeforeAtTheLeft(displayOrder == DisplayOrder.AFTER_ON_RIGHT);
	}
	
	/**
	 * GWT calls this when the activity is dropped before its start finished; clearing running
	 * makes the pending getReviewFile callback return early.
	 */
	@Override
	public void onCancel()
	{
		super.onCancel();
        fileComparationModeView.setSelectRevisionItem(null);
		running = false;
	}
	
	/**
	 * Undoes start: handlers, key listener and presenter, the model listeners, both
	 * sub-activities, link factories and finally the refresh manager. It reads the file from
	 * refreshManager, so it relies on the first load having completed.
	 */
	@Override
	public void onStop()
	{
        fileComparationModeView.setSelectRevisionItem(null);
		running = false;
		
		handlerRegistration.removeHandler();
		
		view.removeKeyUpListener();
		view.setPresenter(null);
		
		IReviewFile reviewFile = refreshManager.getModel();
		reviewFile.removeReviewFileListener(listener);
		reviewFile.removeReviewFileListener(newVersionAvailableListener);
		
		ReviewFileAdapter.allHelper(reviewFile).allVersions().removeVersionListener(versionListener);
		
		stopConvos();
		stopDiff();
		
		if (linkifier.isEnabled())
		{
			linkifier.removeLinkFactory(reviewPathLinkFactory);
			for (IAutomaticLink link : reviewFile.getAutomaticLinks())
			{
				AutomaticLinkFactory.remove(linkifier, link);
			}
		}
		if (refreshManager != null)
			refreshManager.stop();
		refreshManager = null;
	}
	
	/**
	 * Marks the context inactive before the sub-activity's onStop, clears the child bus handlers
	 * around it, then forgets both so the next resetConvos starts fresh.
	 */
	private void stopConvos()
	{
		convosActivityContext.setActive(false);
		convosEventBus.removeHandlers();
		convosActivity.onStop(convosActivityContext);
		convosEventBus.removeHandlers();
		convosActivityContext = null;
		convosEventBus = null;
	}
	
	/**
	 * Same sequence as stopConvos, plus taking the diff view off the page and unbinding the
	 * options presenter, so getOptionsView builds a new one next time.
	 */
	private void stopDiff()
	{
		diffActivityContext.setActive(false);
		diffEventBus.removeHandlers();
		view.setDiff(null);
		diffActivity.onStop(diffActivityContext);
		diffEventBus.removeHandlers();
		diffActivityContext = null;
		diffEventBus = null;
		diffActivity = null;
		
		if (optionsPresenter != null)
		{
			optionsPresenter.unbind();
			optionsPresenter = null;
		}
	}
	
	/**
	 * Periodic poll run by the refresh manager. It sends the version shown, the file's update
	 * token, the activity gathered since the last call, the text diff options and the selected
	 * revision's display mode. The delta in the reply is merged into the shared file, and each
	 * resulting update runs as an incremental step with the scroll position kept.
	 */
	private class RefreshRunnable implements AsyncRunnable<Boolean>
	{
		@Override
		public void run(final AsyncCallback<Boolean> callback)
		{
			final DMDiffViewerOptions diffViewerOptions = getDiffViewerOptions();
			// When an ignore option changed, the new options also go into the model before the
			// request is sent.
			boolean optionWasChanged = DMDiffViewerOptions.isOptionChanged(diffViewerOptions);
			if (optionWasChanged)
				model = new ReviewFileModel.Builder(model).withDiffViewerOptions(diffViewerOptions).toModel();
            // Read each poll, so the server diffs with the display mode of the revision currently
            // chosen in the header.
            IFileChangeData simpleModeSelectedItem = fileComparationModeView.getSelectRevisionItem();
			api.getReviewFileRefresh(reviewId, model.getVersion().getId(),
				refreshManager.getModel().getUpdateToken(), activityTracker.readAndReset(), diffViewerOptions, simpleModeSelectedItem.getDiffViewerDisplayMode(),
				refreshManager.ifActive(new AsyncCallback<DMUnversionedReviewFile>()
				{
					@Override
					public void onSuccess(DMUnversionedReviewFile deltaReviewFile)
					{
						try
						{
							// updateFrom merges the delta into the shared file and returns the
							// updates to apply; an empty list means nothing visible changed.
							List<IUpdate> updates = refreshManager.getModel().updateFrom(deltaReviewFile);
							if (!updates.isEmpty())
							{
								context.scheduleIncrementalUpdate(new SimpleRepeatingCommand<IUpdate>(updates)
								{
									@Override
									protected void execute(final IUpdate update)
									{
										WebClientUtils.preserveScroll(new Runnable()
										{
											@Override
											public void run()
											{
												update.run();
											}
										});
									}
								});
							}
						}
						finally
						{
							// Runs even if merging throws: the option-change flag is cleared once
							// a request that carried it completes, the interval is re-read from
							// the refreshed file in seconds times 1000, and the manager is told
							// the poll finished.
							if (optionWasChanged)
								needLinesLocatorUpdate = false;
							
							refreshManager.setRefreshInterval(refreshManager.getModel().getRefreshInterval() * 1000);
							callback.onSuccess(true);
						}
					}

					@Override
					public void onFailure(Throwable caught)
					{
						// A known review or file error has already shown its redirect popup, so
						// the manager gets false instead of a failure.
						if (handleApiError(caught))
						{
							callback.onSuccess(false);
						}
						else
							callback.onFailure(caught);
					}
				}));
		}
	}
	
	/**
	 * Unchecked cast that lets the Object-typed handler be added to a value source of any type,
	 * such as the Boolean wrap-lines checkbox.
	 */
	private <V> ValueChangeHandler<V> getDiffOptionHandler()
	{
		return (ValueChangeHandler<V>)diffOptionChangeHandler;
	}

	/**
	 * Ignore-whitespace, capitalization and sequence-number toggles need the server to diff again,
	 * so they raise needLinesLocatorUpdate and ask for a refresh; the next poll sends the options
	 * marked as changed.
	 */
	private ValueChangeHandler<Boolean> booleanDiffOptionChangeHandler = new ValueChangeHandler<Boolean>()
	{
		@Override
		public void onValueChange(ValueChangeEvent<Boolean> event)
		{
			needLinesLocatorUpdate = true;
			refreshManager.scheduleRefresh();
		}
	};
	
	/**
	 * True from an ignore-option change until the refresh that carried it completes;
	 * getDiffViewerOptions copies it into setChanged.
	 */
	private boolean needLinesLocatorUpdate = false;
	
	/**
	 * Orientation, display order and wrapping rebuild the model and the diff with the toolbar's
	 * current values; unlike the ignore options they do not set needLinesLocatorUpdate.
	 */
	private ValueChangeHandler<Object> diffOptionChangeHandler = new ValueChangeHandler<Object>()
	{
		@Override
		public void onValueChange(ValueChangeEvent<Object> event)
		{
			IDiffViewerAppearance diffViewerAppearance = view.getFileToolbarView()
				.getDiffViewerAppearance();
			
			model = new ReviewFileModel.Builder(model)
				.withDiffOptions(diffViewerAppearance.getDiffOrientation(),
					diffViewerAppearance.getDisplayOrder(),
					view.getWrapLinesOption().getValue())
				.toModel();
			
			resetDiff();
		}
	};
	
	/**
	 * Hooks the single-scroll view's three ignore checkboxes to the boolean handler; the
	 * registrations are kept for removal in onStop.
	 */
	private void initSingleScrollTextDiffActivityProvider()
	{
		SingleScrollTextDiffActivity diffActivity = singleScrollTextDiffActivityProvider.get();
		ISingleScrollTextDiffView diffView = diffActivity.getView();
		handlerRegistration.add(diffView.getIgnoreWhitespaceOption().addValueChangeHandler(booleanDiffOptionChangeHandler));
		handlerRegistration.add(diffView.getIgnoreCapitalizationOption().addValueChangeHandler(booleanDiffOptionChangeHandler));
		handlerRegistration.add(diffView.getIgnoreSequenceNumberOption().addValueChangeHandler(booleanDiffOptionChangeHandler));
	}
	
	/**
	 * The same hooking for the dual-scroll view's ignore checkboxes.
	 */
	private void initDualScrollTextDiffActivityProvider()
	{
		DualScrollTextDiffActivity diffActivity = dualScrollTextDiffActivityProvider.get();
		IDualScrollTextDiffView diffView = diffActivity.getView();
		handlerRegistration.add(diffView.getIgnoreWhitespaceOption().addValueChangeHandler(booleanDiffOptionChangeHandler));
		handlerRegistration.add(diffView.getIgnoreCapitalizationOption().addValueChangeHandler(booleanDiffOptionChangeHandler));
		handlerRegistration.add(diffView.getIgnoreSequenceNumberOption().addValueChangeHandler(booleanDiffOptionChangeHandler));
	}
	
	private IsCustomValueListBox<IVersion> getOverLeftVersionSelect()
	{
		// true selects the over/left version combo box, false the under/right one.
		return (IsCustomValueListBox<IVersion>)view.getFileComparationModeView().getVersionComboBox(true);
	}
	
	private IsCustomValueListBox<IVersion> getUnderRightVersionSelect()
	{
		return (IsCustomValueListBox<IVersion>)view.getFileComparationModeView().getVersionComboBox(false);
	}
    
    private IsCustomValueListBox<IFileChangeData> getSimpleDiffComboBox()
    {
        return (IsCustomValueListBox<IFileChangeData>)view.getFileComparationModeView().getCommitsComboBox();
    }
    
	/**
	 * With promote set, the locator chosen by the server replaces the route's locator. For a
	 * coordinate route locator whose conversation exists in the current version, the origin is
	 * mapped into the before version and tied to it; otherwise the origin is the locator itself,
	 * tied to the current version.
	 */
	private QualifiedLocator generateSelectedLocatorForVersion(DMUnversionedReviewFile reviewFile, IVersion currentVersion, final IVersion beforeVersion)
	{
		ILocator locator = initialPromote ? reviewFile.getInitialLocator() : initialLocator;
		ILocator originLocator = locator;
		IVersion originVersion = currentVersion;
		
		if (LocatorType.COORDINATE.equals(initialLocator.getType()))
		{
			DMConversation convo = reviewFile.getConversation(currentVersion, locator);
			if (convo != null)
			{
				originLocator = convo.getLocator(beforeVersion);
				originVersion = beforeVersion;
			}
		}
		
		return new QualifiedLocator(locator, originLocator, originVersion.getId());
	}
	
	//region IToolbarListener
	
	private void goToLocation(QualifiedLocator locator)
	{
		// Selection changes go out as a LocatorSelectedEvent on the activity bus, which
		// locatorSelectedHandler also receives to attach the aggregator.
		eventBus.fireEvent(new LocatorSelectedEvent(locator));
	}
	
	/**
	 * Creates, binds and adds the options presenter on first use and reuses it until stopDiff
	 * drops it; when a diff is showing, the options also go into the diff view and its highlight
	 * checkbox gets the click handler.
	 */
	public IFileOptionsView getOptionsView()
	{
		if (optionsPresenter == null)
		{
			optionsPresenter = optionsPresenterProvider.get();
			optionsPresenter.bind();
			view.addOptions(optionsPresenter.getView());
			if (diffActivity != null)
			{
				diffActivity.getView().addOptions(optionsPresenter.getView());
				((CheckBox)diffActivity.getView().getNavDiffsOption()).addClickHandler(diffCheckboxClickHandler);
			}
		}
		return optionsPresenter.getView();
	}
	
	public void goToPreviousFile()
	{
		goToAdjacentVersion(false);
	}
	
	public void goToNextFile()
	{
		goToAdjacentVersion(true);
	}
	
	/**
	 * Moves to the file before or after this one in the review's version list, opened at the
	 * overall locator with the same promote flag. Example: list [10, 14, 22], current 14, forward
	 * gives index 2, so version 22. If the current id is missing, indexOf gives -1, so forward
	 * opens index 0 and backward stops.
	 */
	private void goToAdjacentVersion(boolean forward)
	{
		if (fileVersions == null)
			return;
		int offset = forward ? 1 : -1;
		int index = fileVersions.indexOf(initialVersionId) + offset;
		if (index < 0 || index >= fileVersions.size())
			return;
		placeController.goTo(new ReviewFilePlace(reviewId, fileVersions.get(index), OverallLocator.INSTANCE,
			initialPromote));
	}
	
	/**
	 * A null reason enables a button, and text is the tooltip for why it is disabled. Example:
	 * list [10, 14, 22] and current 22 give index 2, so previous is enabled and next shows the
	 * last-file reason.
	 */
	private void updateFileNavButtonsEnablement()
	{
		if (fileVersions == null)
		{
			fileToolbarView.setWhyNextFileButtonNotEnabled("Loading...");
			fileToolbarView.setWhyPrevFileButtonNotEnabled("Loading...");
		}
		else
		{
			int index = fileVersions.indexOf(initialVersionId);
			fileToolbarView.setWhyPrevFileButtonNotEnabled(index > 0 ? null : "This is the first file in this Review");
			fileToolbarView.setWhyNextFileButtonNotEnabled(index < fileVersions.size() - 1 ? null : "This is the last file in this Review");
		}
	}
	
	@Override
	public void onNavigateToPreviousLocation()
	{
		// Steps from the current selection to the previous conversation or difference.
		doNavigateToLocation(model.getSelectedLocator(), false);
	}
	
	@Override
	public void onNavigateToNextLocation()
	{
		doNavigateToLocation(model.getSelectedLocator(), true);
	}
	
	@Override
	public ConvosElementsAggregator getWidgetElements()
	{
		return convosElementsAggregator;
	}
	
	/**
	 * Called by the convos view to hand over the aggregator that navigation and file loads
	 * re-enable.
	 */
	@Override
	public void setWidgetElements(ConvosElementsAggregator aggregator)
	{
			convosElementsAggregator = aggregator;
	}
	
	/**
	 * Only text diffs support line stepping; the TEXT branch of resetDiff produces an
	 * AbstractTextDiffActivity, which the cast relies on. When no line is left in that direction,
	 * the selection goes back to the overall locator and a modal dialog with its cancel button
	 * hidden says the start or end of the file was reached.
	 */
	private void goToLineIncrementally(boolean increase)
	{
		if (diffViewerType != FileType.TEXT)
			return;
		
		LineLocator goTo;
		if (increase)
			goTo = ((AbstractTextDiffActivity<?, ?, ?>)diffActivity).nextLine(model.getSelectedLocator());
		else
			goTo = ((AbstractTextDiffActivity<?, ?, ?>)diffActivity).previousLine(model.getSelectedLocator());
		
		if (goTo == null)
		{
			QualifiedLocator newLocator = new QualifiedLocator(OverallLocator.INSTANCE,
				OverallLocator.INSTANCE, model.getVersion().getId());
			goToLocation(newLocator);
			
			final StandardDialog dialog = new StandardDialog();
			dialog.setText("Navigate line");
			dialog.setModal(true);
			dialog.getCancelButton().setVisible(false);
			FlowPanel widget = new FlowPanel();
			Label text = new Label("You have reached the " + (increase ? "end" : "beginning") + " of the file.");
			widget.add(text);
			dialog.setWidget(widget);
			dialog.center();
		}
		else
		{
			// The new line serves as both locator and origin, tied to the version shown.
			QualifiedLocator newLocator = new QualifiedLocator(goTo, goTo,
				this.model.getVersion().getId());
			goToLocation(newLocator);
		}
	}
	
	void goToPreviousLine()
	{
		this.goToLineIncrementally(false);
	}
	
	void goToNextLine()
	{
		this.goToLineIncrementally(true);
	}
	
	void createComment()
	{
		this.convosActivity.shortcutCreateComment();
	}
	
	void createDefect()
	{
		this.convosActivity.shortcutCreateDefect();
	}
	
	/**
	 * Reinitializes the simple-mode toolbar and selects the given item in the comparison header.
	 */
	void refreshDiffViewerFileVersion(final IFileChangeInformation fileChangeInformation, final IFileChangeData revisionItem)
	{
        fileComparationModeView.initializeSimpleModeToolbar(fileChangeInformation);
        fileComparationModeView.setSelectRevisionItem(revisionItem);
	}
    
    IFileChangeData getCurrentRevisionItem()
    {
        return fileComparationModeView.getSelectRevisionItem();
    }
	
	// region Search
	
	public void search(String needle)
	{
		// Repeating the current needle steps to the next hit; new text fires a SearchEvent, whose
		// SearchCompleteEvent reply later sets the needle and counts.
		if (needle.equals(searchNeedle))
			goToNextSearchResult();
		else
			eventBus.fireEventFromSource(new SearchEvent(needle), this);
	}
	
	/**
	 * Wraps around: with 3 hits, index 2 moves to 0. With no hits the index goes to 1, then back
	 * to 0.
	 */
	public void goToNextSearchResult()
	{
		currentSearchResult++;
		if (currentSearchResult >= numSearchResults)
			currentSearchResult = 0;
		goToSearchResult();
	}
	
	/**
	 * Wraps the other way: with 3 hits, index 0 moves to 2; with no hits it becomes -1 and only
	 * the toolbar is updated.
	 */
	public void goToPrevSearchResult()
	{
		currentSearchResult--;
		if (currentSearchResult < 0)
			currentSearchResult = numSearchResults - 1;
		goToSearchResult();
	}
	
	private void goToSearchResult()
	{
		// The toolbar always shows the position, but a result is selected only when there is at
		// least one hit.
		fileToolbarView.setSearchResult(currentSearchResult, numSearchResults);
		if (numSearchResults != 0)
			eventBus.fireEventFromSource(new SearchResultSelectedEvent(currentSearchResult), this);
	}
	
	// endregion
	
	private void doNavigateToLocation(final QualifiedLocator relativeTo, final boolean forward)
	{
		// Finds the nearest conversation in the given direction first. With the navigate-diffs
		// checkbox on, the diff activity is asked for the nearest difference given that
		// conversation, and its answer replaces the conversation when it is not null.
		final QualifiedLocator nextConvo = convosActivity.getConvoRelativeTo(relativeTo, forward, view);
		Boolean navigateDiffs = (Boolean)diffActivity.getView().getNavDiffsOption().getValue();
		if (navigateDiffs)
		{
			diffActivity.getDiffRelativeTo(relativeTo, nextConvo, forward,
				errorHandler.defaultError(new SuccessCallback<QualifiedLocator>()
				{
					@Override
					public void onSuccess(QualifiedLocator nextDiff)
					{
						QualifiedLocator next = nextConvo;
						if (nextDiff != null)
							next = nextDiff;
						goToNext(next, forward);
					}
				}));
		}
		else
		{
			goToNext(nextConvo, forward);
		}
	}
	
	/**
	 * With nothing further, the wrap setting decides: ALWAYS searches again with a null starting
	 * point, PROMPT asks and can save the answer as ALWAYS or NEVER, and NEVER just stops. Every
	 * path re-enables the convos elements.
	 */
	private void goToNext(final QualifiedLocator next, final boolean forward)
	{
		if (next != null)
			goToLocation(next);
		else
		{
			WrappingOption wrappingOption = view.getWrapOption();
			wrappingOption.accept(new WrappingOption.IWrappingOptionVisitor<Void>()
			{
				@Override
				public Void visitPrompt()
				{
					view.promptNavigateWrapping(new IReviewFileView.WrappingPromptCallback()
					{
						@Override
						public void onOk(boolean saveSetting)
						{
							if (saveSetting)
								view.setWrapOption(WrappingOption.ALWAYS);
							
							visitAlways();
						}
						
						@Override
						public void onCancel(boolean saveSetting)
						{
							if (saveSetting)
								view.setWrapOption(WrappingOption.NEVER);
						}
					}, forward);
					
					if (convosElementsAggregator != null)
					{
						convosElementsAggregator.enableAllElements();
					}

					return null;
				}
				
				@Override
				public Void visitAlways()
				{
					doNavigateToLocation(null, forward);
					
					if (convosElementsAggregator != null)
					{
						convosElementsAggregator.enableAllElements();
					}
					
					return null;
				}
				
				@Override
				public Void visitNever()
				{
					if (convosElementsAggregator != null)
					{
						convosElementsAggregator.enableAllElements();
					}

					return null;
				}
			});
		}
	}
	
	// endregion
	
	final void goToPreviousPage()
	{
		// Page moves go straight to the current diff activity, which must exist.
		diffActivity.goToPreviousPage();
	}
	
	final void goToNextPage()
	{
		diffActivity.goToNextPage();
	}
	
	final void goToFirstPage()
	{
		diffActivity.goToFirstPage();
	}
	
	final void goToLastPage()
	{
		diffActivity.goToLastPage();
	}
	
	public interface IReviewFileActivityFactory
	{
		ReviewFileActivity create(
	    @Assisted("review")
	    int reviewId,
		@Assisted("version")
		int versionId,
		ILocator locator,
		boolean promote,
		IReviewMaterialsAccessor materialsLoader);
	}
	
	/**
	 * Only the single- and dual-scroll text views carry the ignore options; other diffs, including
	 * the single-file text view, give null.
	 */
	private IAbstractTextDiffView getTextDiffView()
	{
		if (diffActivity == null)
			return null;
		if (diffActivity instanceof SingleScrollTextDiffActivity)
		{
			final SingleScrollTextDiffActivity singleScrollTextDiffActivity = (SingleScrollTextDiffActivity) diffActivity;
			return (IAbstractTextDiffView) singleScrollTextDiffActivity.getView();
		}
		else if (diffActivity instanceof DualScrollTextDiffActivity)
		{
			final DualScrollTextDiffActivity dualScrollTextDiffActivity = (DualScrollTextDiffActivity) diffActivity;
			return (IAbstractTextDiffView) dualScrollTextDiffActivity.getView();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * For a diff without the ignore options this returns a new DMDiffViewerOptions left as
	 * constructed, with neither the options nor the changed flag set.
	 */
	private DMDiffViewerOptions getDiffViewerOptions()
	{
		final DMDiffViewerOptions diffViewerOptions = new DMDiffViewerOptions();
		final IAbstractTextDiffView<?, ?> diffView = getTextDiffView();
		if (diffView != null)
		{
			diffViewerOptions.setIgnoreWhitespaces(diffView.getIgnoreWhitespaceOption().getValue());
			diffViewerOptions.setIgnoreCapitalization(diffView.getIgnoreCapitalizationOption().getValue());
			diffViewerOptions.setIgnoreSequenceNumber(diffView.getIgnoreSequenceNumberOption().getValue());
			diffViewerOptions.setChanged(needLinesLocatorUpdate ? true : false);
		}
		return diffViewerOptions;
	}
	
	/**
	 * Saves the highlight flag to local settings and rebuilds the diff, which then applies
	 * highlightDifferences to the new activity and its checkbox.
	 */
	private ClickHandler diffCheckboxClickHandler = new ClickHandler()
	{

		@Override
		public void onClick(final ClickEvent event)
		{
			if (event.getSource() instanceof CheckBox)
			{
				final CheckBox checkBox = (CheckBox) event.getSource();
				highlightDifferences = checkBox.getValue();
				localSettings.save(HIGHLIGHT_DIFF_KEY, checkBox.getValue());
				resetDiff();
			}
		}
	};
	
	/**
	 * Boxed so that null means not loaded yet; resetDiff loads the stored value in that case.
	 */
	private Boolean highlightDifferences;
	
	/**
	 * Rethrows the error to dispatch on its type. A missing review redirects to the dashboard, and
	 * a missing or incorrect file redirects to the review summary; each returns true once its
	 * popup is shown. Any other error returns false, leaving the caller to handle it.
	 */
	private boolean handleApiError(Throwable caught)
	{
		String reviewSummaryURL = WebClientUtils.getPlaceUrl(placeHistoryMapper, new ReviewSummaryPlace(reviewId));
		String dashboardURL = WebClientUtils.getDashboardLink();
		
		try
		{
			throw caught;
		}
		catch (final ReviewDoesNotExistException e)
		{
			showPopup(e, dashboardURL, "Home");
		}
		catch (final ReviewFileDoesNotExistException e)
		{
			showPopup(e, reviewSummaryURL, "Review Summary");
		}
		catch (final ReviewFileNotCorrectException e)
		{
			showPopup(e, reviewSummaryURL, "Review Summary");
		}
		
		catch (Throwable tbl)
		{
			return false;
		}
		
		return true;
	}
	
	private void showPopup(final Throwable caught, final String url, final String placeToRedirect)
	{
		// The popup text is the exception's message plus a line naming the screen, and the dialog
		// action goes to the given URL.
		PopupErrorHandler.popupError("Bad request", caught.getMessage() + "\nYou will be redirected to the " + placeToRedirect + " screen.", new DialogWithHistoryBackAction(url), null);
	}
}
