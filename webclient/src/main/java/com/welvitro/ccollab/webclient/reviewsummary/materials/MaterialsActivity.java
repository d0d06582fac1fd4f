/*
 * Drives the materials panel of the review summary. It mirrors the model's SCM materials into
 * per-SCM presenters and views, and it coordinates file, changelist and URL uploads with the
 * server through the async API. start keeps the refresh context, fills the view with download
 * links and upload options, subscribes the model listener that maintains scmPresenters, and wires
 * three upload listeners to the drag-and-drop handler; onStop undoes these steps. File uploads run
 * in two phases: the server first reserves a changelist and version ids, then a per-batch listener
 * points each file at its upload URL and closes the changelist.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ReviewUploadPermissionException;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.FileModifications;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.refresh.SubModelRefreshContext;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;
import com.welvitro.ccollab.webclient.reviewsummary.ReviewSummaryActivity;
import com.welvitro.ccollab.webclient.reviewsummary.materials.dnd.MaterialsDragAndDropActivity;
import com.welvitro.ccollab.webclient.reviewsummary.materials.scms.IScmView;
import com.welvitro.ccollab.webclient.reviewsummary.materials.scms.ScmPresenter;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadHandler;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadListener;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.LoggingUploadListener;
import com.welvitro.collections.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Methods that read the model through context need start to have run first. Methods that use
 * reviewSummaryActivity need setReviewSummaryActivity to have run first.
 */
public class MaterialsActivity extends AbstractSubActivity<IModelRefreshContext<? extends IUnversionedReviewSummary>>
{
	private static final Logger LOGGER = Logger.getLogger(MaterialsActivity.class.getName());
	protected final IUnversionedClientApiAsync api;

	/**
	 * Holds one presenter per SCM materials object in the model. Only the model listener below
	 * fills and empties it; the bulk methods that fan out to each presenter read it.
	 */
	private final  Map<IScmMaterials, ScmPresenter> scmPresenters = Maps.newHashMap();
	/**
	 * Opens each file batch on the server; see UploadListenerImpl.
	 */
	private final UploadListenerImpl uploadListener = new UploadListenerImpl();
	private final LoggingUploadListener loggingUploadListener = new LoggingUploadListener(LOGGER);
	private final IMaterialsView view;
	private final ScmPresenter.IScmPresenterFactory scmPresenterFactory;
	private final MaterialsDragAndDropActivity materialsDnDActivity;
	private final IErrorHandler errorHandler;
	private final IUnversionedClientSystemGlobals systemGlobals;
	private IModelRefreshContext<? extends IUnversionedReviewSummary> context;
	/**
	 * Keeps scmPresenters and the view in step with the model. Each added materials object gets a
	 * section labelled with its id, a sub-context scoped to it, and a bound presenter. Each
	 * removed object has its presenter unbound and its section removed.
	 */
	private final IReviewSummaryListener listener = new ReviewSummaryAdapter()
	{
		@Override
		public void scmMaterialsAdded(IReviewSummary reviewSummary,
				ArrayList<? extends IScmMaterials> addedScmMaterials)
		{
			for(IScmMaterials scmMaterials : addedScmMaterials)
			{
				final IScmView scmView = view.addScm(String.valueOf(scmMaterials.getId()));
				final IModelRefreshContext<IScmMaterials> scmContext = new SubModelRefreshContext<IScmMaterials>(context, scmMaterials);
				final ScmPresenter presenter = scmPresenterFactory.create(scmContext, scmView);
				scmPresenters.put(scmMaterials, presenter);
				presenter.bind();
			}
		}

		@Override
		public void scmMaterialsDeleted(IReviewSummary reviewSummary,
				ArrayList<? extends IScmMaterials> removedScmMaterials)
		{
			for(IScmMaterials scmMaterials : removedScmMaterials)
			{
				// The lookup matches the IScmMaterials key that scmMaterialsAdded stored, using
				// its equals and hashCode.
				final ScmPresenter presenter = scmPresenters.remove(scmMaterials);
				presenter.unbind();
				view.removeScm(presenter.getView());
			}
		}
	};
	private ReviewSummaryActivity reviewSummaryActivity;
	private AppPlaceHistoryMapper placeHistoryMapper;
	/**
	 * Records the last mode passed to setEditMode, so a repeated call with the same value does
	 * nothing.
	 */
	private boolean editMode = false;

	/**
	 * Builds the drag-and-drop activity around the view's drag-and-drop part and registers this
	 * activity as the view's presenter. Nothing is loaded until start.
	 */
	@Inject
	public MaterialsActivity(
			final IMaterialsView view,
			final AppPlaceHistoryMapper placeHistoryMapper,
			final ScmPresenter.IScmPresenterFactory scmPresenterFactory,
			final IUnversionedClientApiAsync api,
			final IUnversionedClientSystemGlobals systemGlobals,
			final IErrorHandler errorHandler)
	{
		this.scmPresenterFactory = scmPresenterFactory;
		this.view = view;
		this.api = api;
		this.materialsDnDActivity = new MaterialsDragAndDropActivity(view.getMaterialsDnDView(), api);
		this.systemGlobals = systemGlobals;
		this.errorHandler = errorHandler;
		this.placeHistoryMapper = placeHistoryMapper;
		view.setPresenter(this);
	}

	@Override
	public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> context)
	{
		// Stored first because the model listener and the upload callbacks read it.
		this.context = context;
		final IUnversionedReviewSummary model = context.getModel();

		view.setDownloadFilesUrl(LegacyUIPlace.getDownloadFilesUrl(model.getReviewId()));
		view.setDownloadDiffUrl(LegacyUIPlace.getDownloadDiffUrl(model.getReviewId()));
		view.setUploadOptions(systemGlobals.getScmConfigs(), systemGlobals.supportsURLUpload(), systemGlobals.isSimulinkEnabled());

		model.addReviewSummaryListener(listener);
		ReviewSummaryAdapter.init(model, listener);

		materialsDnDActivity.start(eventBus, context);
		addUploadListeners(materialsDnDActivity.getUploadHandler());
	}

	/**
	 * Attaches the three listeners every batch reports to: server coordination, the view's upload
	 * summary, and logging.
	 */
	void addUploadListeners(final IUploadHandler handler)
	{
		handler.addUploadListener(uploadListener);
		handler.addUploadListener(view.getUploadSummary());
		handler.addUploadListener(loggingUploadListener);
	}

	/**
	 * Removes the listeners by reference, so the view is expected to return the same summary
	 * listener it returned when they were added.
	 */
	void removeUploadListeners(final IUploadHandler handler)
	{
		handler.removeUploadListener(uploadListener);
		handler.removeUploadListener(view.getUploadSummary());
		handler.removeUploadListener(loggingUploadListener);
	}

	/**
	 * Replaces the location with the review summary place for the owning activity's review, then
	 * forces a full page reload.
	 */
	public void reloadReviewSummary()
	{
		String reviewSummaryURL = WebClientUtils.getPlaceUrl(placeHistoryMapper, new ReviewSummaryPlace(reviewSummaryActivity.getReviewId()));
		Window.Location.replace(reviewSummaryURL);
		Window.Location.reload();
	}

	/**
	 * Undoes start: detaches the model listener, the upload listeners and the drag-and-drop
	 * activity, then resets the view.
	 */
	@Override
	public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context)
	{
		final IUnversionedReviewSummary model = context.getModel();
		ReviewSummaryAdapter.deInit(model, listener);
		context.getModel().removeReviewSummaryListener(listener);
		removeUploadListeners(materialsDnDActivity.getUploadHandler());
		materialsDnDActivity.onStop(context);
		view.reset();
		context = null;
	}

	/**
	 * Returns only the SCMs whose chosen consolidation method differs from the materials' default,
	 * keyed by id as a string. Example: SCM 3 left at its default and SCM 7 switched away from its
	 * default give a map with the single key "7". If every SCM is at its default, the map is
	 * empty.
	 */
	public HashMap<String, ScmConsolidationMethod> getConsolidationMethods()
	{
		final HashMap<String, ScmConsolidationMethod> consolidationMethods = Maps.newHashMapWithExpectedSize(scmPresenters.size());

		for(Map.Entry<IScmMaterials, ScmPresenter> entry : scmPresenters.entrySet())
		{
			IScmMaterials materials = entry.getKey();
			ScmConsolidationMethod consolidationMethod = entry.getValue().getConsolidationMethod();

			if(consolidationMethod != materials.getDefaultConsolidationMethod())
				consolidationMethods.put(String.valueOf(materials.getId()), consolidationMethod);
		}

		return consolidationMethods;
	}

	public void updateParticipants()
	{
		for(ScmPresenter scmPresenter : scmPresenters.values())
			scmPresenter.updateParticipants();
	}

	/**
	 * With skipHiddenVersions false this is the same as getFileVersions(). Otherwise each
	 * changelist's paths that appear in its hidden set are left out. Example: paths a and b with
	 * latest versions 10 and 11, with b hidden, give [10].
	 */
	public List<Integer> getFileVersions(boolean skipHiddenVersions)
	{
		if (!skipHiddenVersions)
			return getFileVersions();
		List<Integer> fileVersions = Lists.newArrayList();
		for(IScmMaterials materials : context.getModel().getMaterials())
			for(IReviewSummaryChangelist changelist : materials.getChangelists())
			{
				// The cast assumes every changelist in the unversioned model is an
				// IUnversionedReviewSummaryChangelist.
				Set<String> hiddenVersions = ((IUnversionedReviewSummaryChangelist)changelist).getHiddenPathVersions();
				for (Map.Entry<String, FileModifications> entry : ((IUnversionedReviewSummaryChangelist)changelist).getPathToFileModifications().entrySet())
					if (!hiddenVersions.contains(entry.getKey()))
						fileVersions.add(entry.getValue().getLatestVersionId());
			}
		return fileVersions;
	}

	/**
	 * Collects the latest version id of every path in every changelist of every materials object,
	 * in iteration order, with no filtering.
	 */
	public List<Integer> getFileVersions()
	{
		List<Integer> fileVersions = Lists.newArrayList();
		for(IScmMaterials materials : context.getModel().getMaterials())
			for(IReviewSummaryChangelist changelist : materials.getChangelists())
				fileVersions.addAll(((IUnversionedReviewSummaryChangelist)changelist).getPathToFileModifications().values().stream()
						.map(filesModifications -> filesModifications.getLatestVersionId()).collect(Collectors.toList()));
		return fileVersions;
	}


	public void setReviewSummaryActivity(ReviewSummaryActivity activity)
	{
		reviewSummaryActivity = activity;
	}

	public void setVisibleHideFilesHeader()
	{
		for (ScmPresenter scmPresenter : scmPresenters.values())
			scmPresenter.setVisibleHideFilesHeader();
	}

	public void setInvisibleHideFilesHeader()
	{
		for (ScmPresenter scmPresenter : scmPresenters.values())
			scmPresenter.setInvisibleHideFilesHeader();
	}

	/**
	 * Called from setEditMode: entering edit mode disables each presenter's mode buttons, and
	 * leaving it restores their initial state.
	 */
	public void disableChangeModeButtons()
	{
		for (ScmPresenter scmPresenter : scmPresenters.values())
			scmPresenter.disableModeButtons();
	}

	public void updateChangeModeButtonsToInitialState()
	{
		for (ScmPresenter scmPresenter : scmPresenters.values())
			scmPresenter.updateModeButtonsToInitialState();
	}

	/**
	 * Splits the entered text on runs of spaces, so "12  34" becomes ["12", "34"], and uploads
	 * those checked-in changelists for the given SCM config. The popup below is reached only when
	 * the text is null; any other string is sent.
	 */
	void attachChangelistFromServer(final int scmConfigId, final String changelist, final SuccessCallback<Void> successCallback)
	{
		String[] changeArray = null;
		if(changelist != null)
			changeArray = changelist.split("[ ]+");
		if(changeArray != null)
		{
			api.uploadCheckedInChangelists(context.getModel().getReviewId(), scmConfigId, Lists.newArrayList(changeArray),
					context.refreshAfter(new AsyncCallback<Void>()
					{
						@Override
						public void onSuccess(Void result)
						{
							successCallback.onSuccess(result);
						}

						@Override
						public void onFailure(Throwable caught)
						{
							try
							{
								// Rethrowing lets the catch clauses choose handling by exception
								// type: permission errors become a popup, and everything else goes
								// to the shared error handler. The finally block still calls
								// successCallback, so the caller completes on failure as well.
								throw caught;
							}
							catch(ReviewUploadPermissionException e)
							{
								view.popupError("File upload error", e.getMessage());
							}
							catch(Throwable tbl)
							{
								errorHandler.onError(caught);
							}
							finally
							{
								successCallback.onSuccess(null);
							}
						}
					}));
		}
		else
			view.popupError("File upload error", "No changelists have been entered.");
	}

	void attachURL(String url)
	{
		// The success handler is empty. Failures are split by type as for changelist uploads, but
		// there is no completion callback.
		api.uploadURL(context.getModel().getReviewId(), url, context.refreshAfter(new AsyncCallback<Void>()
		{
			@Override
			public void onSuccess(Void result)
			{
			}

			@Override
			public void onFailure(Throwable caught)
			{
				try
				{
					throw caught;
				}
				catch(ReviewUploadPermissionException e)
				{
					view.popupError("URL upload error", e.getMessage());
				}
				catch(Throwable tbl)
				{
					errorHandler.onError(caught);
				}
			}
		}));
	}

	int getReviewId()
	{
		return context.getModel().getReviewId();
	}

	/**
	 * Asks the server to hide the given versions. On success, the review summary files are
	 * reloaded with edit mode false, and a non-empty returned string is shown as a warning.
	 */
	void hideVersions(Set<Integer> versionsId, int reviewId)
	{
		api.hideVersions(versionsId, reviewId, new AsyncCallback<String>()
		{
			@Override
			public void onFailure(Throwable caught)
			{
				// Falls back to toString when the exception has no message.
				view.popupError("Error", caught.getMessage() != null ? caught.getMessage() : caught.toString());
			}

			@Override
			public void onSuccess(String result)
			{
				reviewSummaryActivity.updateReviewSummaryFiles(false);
				if (result != null && !result.isEmpty())
					PopupErrorHandler.popupError("Warning", result, null);
			}
		});
	}

	/**
	 * Returns false as soon as one overridden consolidation method is not CONSOLIDATE_ALL, and
	 * true otherwise. SCMs left at their default are absent from getConsolidationMethods, so they
	 * are not checked. With no overrides the result is true.
	 */
	boolean isPossibleEditMode()
	{
		for (Map.Entry<String, ScmConsolidationMethod> entry : getConsolidationMethods().entrySet()) {
			ScmConsolidationMethod consolidationMethod = entry.getValue();
			if (consolidationMethod != ScmConsolidationMethod.CONSOLIDATE_ALL)
				return false;
		}
		return true;
	}

	public void setHiddenFilesCount(int count)
	{
		view.setHiddenFilesCount(count);
	}

	void setEditMode(boolean editMode)
	{
		// A call that repeats the current mode returns here. Otherwise the view, the field and the
		// per-SCM mode buttons change, and then the review summary reloads its files for the new
		// mode.
		if(this.editMode == editMode)
			return;
		view.setEditMode(editMode);
		this.editMode = editMode;
		if(editMode)
			disableChangeModeButtons();
		else
			updateChangeModeButtonsToInitialState();
		reviewSummaryActivity.updateReviewSummaryFiles(editMode);
	}

	public void setAllowHideFiles(boolean isAllowedHideFiles)
	{
		view.setAllowHideFiles(isAllowedHideFiles);
	}

	/**
	 * First link in the file upload chain. It asks the server to open the upload before any file
	 * is sent, and its per-file methods do nothing.
	 */
	private class UploadListenerImpl implements IUploadListener
	{

		@Override
		public void batchUploadStarted(IUploadHandler handler, ArrayList<String> fileNames)
		{
			// The server replies with the new changelist id and a map from each file name to the
			// version id reserved for it. Only then is a per-batch listener added and the handler
			// started; on failure startUpload is not called here.
			api.startFileUpload(context.getModel().getReviewId(), fileNames,
					new AsyncCallback<Pair<Integer, HashMap<String, Integer>>>()
					{
						public void onSuccess(Pair<Integer, HashMap<String, Integer>> result)
						{
							final int changelistId = result.getA();
							final Map<String, Integer> versionIds = result.getB();
							final ChangelistUploadListener listener = new ChangelistUploadListener(handler, changelistId,
									versionIds);
							handler.addUploadListener(listener);
							handler.startUpload();
						}

						public void onFailure(Throwable caught)
						{
							try
							{
								throw caught;
							}
							catch(ReviewUploadPermissionException e)
							{
								view.popupError("File upload error", e.getMessage());
							}
							catch(Throwable tbl)
							{
								errorHandler.onError(caught);
							}
						}
					});
		}

		@Override
		public void uploadStarted(IUploadHandler handler, String fileName)
		{
		}

		@Override
		public void uploadFailed(IUploadHandler handler, String fileName, String errorMessage, String errorDescription)
		{
		}

		@Override
		public void uploadFinished(IUploadHandler handler, String fileName)
		{
		}

		@Override
		public void batchUploadFinished(IUploadHandler handler, boolean success)
		{
		}

		@Override
		public void setMaterialsActivity(MaterialsActivity materialsActivity)
		{
		}

		/**
		 * Serves one batch on one handler. The handler check in each method makes it ignore events
		 * from other handlers.
		 */
		class ChangelistUploadListener implements IUploadListener
		{
			private final int changelistId;
			private final Map<String, Integer> versionIds;
			private final IUploadHandler handler;
			
			ChangelistUploadListener(final IUploadHandler handler, final int changelistId,
					final Map<String, Integer> versionIds)
			{
				this.changelistId = changelistId;
				this.versionIds = versionIds;
				this.handler = handler;
			}
			@Override
			public void batchUploadStarted(IUploadHandler handler, ArrayList<String> fileNames)
			{

			}

			@Override
			public void uploadStarted(IUploadHandler handler, String fileName)
			{
				if(handler == this.handler)
				{
					// Points the handler at the URL for this file's reserved version, so each file
					// goes to its own version in the changelist.
					handler.setUploadUrl(LegacyUIPlace.getUploadContentUrl(changelistId, versionIds.get(fileName)));
				}
			}

			@Override
			public void uploadFailed(IUploadHandler handler, String fileName, String errorMessage, String errorDescription)
			{
				if(handler == this.handler)
				{
					// A failed file has its reserved version removed on the server. Errors from
					// that call go to the default handler.
					api.removeVersion(context.getModel().getReviewId(), changelistId, versionIds.get(fileName), errorHandler.defaultError());
				}
			}

			@Override
			public void uploadFinished(IUploadHandler handler, String fileName)
			{
			}

			@Override
			public void batchUploadFinished(IUploadHandler handler, boolean success)
			{
				if(handler == this.handler)
				{
					// Only a fully successful batch closes the changelist on the server, through
					// context.refreshAfter. In every case the listener then detaches itself, so
					// the next batch gets a fresh one.
					if(success)
						api.endFileUpload(context.getModel().getReviewId(), changelistId, context.refreshAfter(errorHandler.defaultError()));
					
					handler.removeUploadListener(this);
				}
			}

			@Override
			public void setMaterialsActivity(MaterialsActivity materialsActivity)
			{
			}
		}
	}

}
