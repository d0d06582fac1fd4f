/*
 * Presents one review changelist in an IChangelistView by subscribing listeners to the changelist
 * model, its files, the enclosing review summary and its participants, and forwarding each model
 * change to a view call. bind() must run before anything else: it registers the listeners and
 * replays current model state through the adapters' init calls, while unbind() removes them and
 * detaches the view. For changelists whose SCM token is "git", a ListDataProvider feeds per-commit
 * rows into the view's cell table, whose hash, author, message and optional date columns are built
 * here. Note saving and changelist removal go through the async API, and after removal the reason
 * the changelist cannot be deleted is recomputed.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.changelists;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.CompositeCell;
import com.google.gwt.cell.client.DateCell;
import com.google.gwt.cell.client.HasCell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.LoadingStateChangeEvent;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewParticipantAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryChangelistAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryFileAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummaryChangelistAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.FileModifications;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.FileLinkFactory;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.linkify.ILinkFactory;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;
import com.welvitro.ccollab.webclient.reviewsummary.materials.scms.IScmView;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangelistPresenter extends AbstractChangelistPresenter
{
	/**
	 * Position where addOrUpdateColumnDate inserts the date column; CellTable.insertColumn shifts
	 * any columns already at or after this index one place to the right.
	 */
	private static final int DATE_COLUMN_INDEX = 2;
	private static final String DATE_COLUMN_HEADER = "Date";
	/**
	 * Prefixes joined with a change id to form the DOM ids of the message span and the
	 * expand-button span in getColumnMessage; checkExpandButton rebuilds the same ids to find
	 * those elements, so both must use these constants.
	 */
	private static final String COMMENT_CONTAINER_PREFIX_ID = "commentContainer";
	private static final String COMMENT_EXPAND_BUTTON_CONTAINER_PREFIX_ID = "commentExpandButtonContainer";
	/**
	 * Index into the split commit message; String.split always returns at least one element, so
	 * index 0 exists even for an empty message.
	 */
	private static final int FIRST_LINE = 0;

	private final IHtmlLinkifier				linkifier;
	private final AppPlaceHistoryMapper			placeHistoryMapper;
	private final IUnversionedClientApiAsync	api;
	private final IModelRefreshContext<IUnversionedReviewSummaryChangelist> context;
	private final IChangelistView				view;
	private final IErrorHandler					errorHandler;
	/**
	 * Holds the commit list for git changelists; it is filled in bind, replaced in
	 * changelistChanged, and attached to the table as a display only in bind.
	 */
	private final ListDataProvider<IReviewSummaryChange> dataProvider = new ListDataProvider<IReviewSummaryChange>();
    private final IUnversionedClientSystemGlobals systemGlobals;

    public interface IChangelistPresenterFactory
	{
		ChangelistPresenter create(IModelRefreshContext<IUnversionedReviewSummaryChangelist> context, IChangelistView view);
	}
	
	/**
	 * Changelist listener whose callbacks push each changed value straight into the view; bind
	 * registers it and replays current state through ReviewSummaryChangelistAdapter.init.
	 */
	private final IReviewSummaryChangelistListener listener = new ReviewSummaryChangelistAdapter()
	{
		@Override
		public void idsChanged(IReviewSummaryChangelist changelist, Set<Integer> ids)
		{
			// The URL is rebuilt from the review id and the full current id set, so each ids
			// change replaces the previous URL rather than extending it.
			int reviewId = changelist.getScmMaterials().getReviewSummary().getReviewId();
			view.setExternalDiffUrl(LegacyUIPlace.getExternalDiffUrl(reviewId, ids));
		}
		
		@Override
		public void nameChanged(IReviewSummaryChangelist changelist, String name)
		{
			view.setName(name);
		}
		
		// Both author callbacks ignore their delta and rejoin the complete author list, e.g.
		// authors [ann, bob] become "ann, bob".
		private void setAuthors(IReviewSummaryChangelist changelist)
		{
			view.setAuthor(Joiner.on(", ").join(changelist.getAuthors()));
		}
		
		@Override
		public void authorsAdded(IReviewSummaryChangelist changelist, ArrayList<String> addedAuthors)
		{
			setAuthors(changelist);
		}

		@Override
		public void authorsDeleted(IReviewSummaryChangelist changelist, ArrayList<String> deletedAuthors)
		{
			setAuthors(changelist);
		}
		
		@Override
		public void dateChanged(IReviewSummaryChangelist changelist, Date date)
		{
			view.setDate(date);
		}
		
		@Override
		public void descriptionChanged(IReviewSummaryChangelist changelist, String description)
		{
			// The description is registered with the linkifier against the view's description
			// element and context, cleaned by a TextContainerCleaner of the same text, and the
			// view is then told it changed; unbind undoes the registration with
			// unregisterUserText.
			linkifier.setUserText(view.getDescription(), context, description, new TextContainerCleaner(description));
			view.descriptionChanged();
		}
		
		@Override
		public void changelistChanged(IReviewSummaryChangelist changelist, List<? extends IReviewSummaryChange> changes)
		{
			// Only git changelists show the commit table, so other tokens ignore this event; the
			// cast lets the wildcard list serve as the provider's list, and flush pushes it to
			// attached displays immediately instead of at the end of the event loop.
			if ("git".equals(changelist.getScmMaterials().getToken()))
			{
				dataProvider.setList((List<IReviewSummaryChange>) changes);
				dataProvider.flush();
			}
		}
		
		@Override
		public void filesAdded(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> addedFiles)
		{
			// A null list is skipped; each added file gets the shared fileListener so its progress
			// updates reach the view.
			if (addedFiles != null)
			{
				for (IReviewSummaryFile file : addedFiles)
				{
					file.addFileListener(fileListener);
				}
			}
		}
	};
	
	private final IReviewSummaryFileListener fileListener = new ReviewSummaryFileAdapter()
	{
		@Override
		public void progressChanged(IReviewSummaryFile file, Integer progress)
		{
			// The view locates the progress row by the file's latest version id.
			view.updateProgress(file.getLatestVersionId(), progress);
		}
	};
	
	/**
	 * Receives server-rendered HTML fragments and row maps for the changelist table and forwards
	 * them to the matching view methods.
	 */
	private final IUnversionedReviewSummaryChangelistListener unversionedListener = new DMUnversionedReviewSummaryChangelistAdapter()
	{
		
		@Override
		public void tableChanged(IUnversionedReviewSummaryChangelist changelist, SafeHtml newHtml) {
			view.refreshTable(newHtml);
		}

		@Override
		public void convoRowsChanged(IUnversionedReviewSummaryChangelist changelist, Map<String, SafeHtml> changedConvoRowUpdates)
		{
			for (Map.Entry<String, SafeHtml> entry : changedConvoRowUpdates.entrySet())
			{
				view.updateConvoRow(entry.getKey(), entry.getValue());
			}
        }
		
		@Override
		public void overallConvosAdded(IUnversionedReviewSummaryChangelist changelist, Map<Integer, SafeHtml> newOverallConvoRowUpdates) {
			for (Map.Entry<Integer, SafeHtml> entry : newOverallConvoRowUpdates.entrySet())
			{
				int latestVersionId = entry.getKey();
				// Keys here are latest version ids, not row ids; the inherited getOverallConvoTrId
				// turns each one into the row id, which is then updated like any other
				// conversation row.
				String rowId = getOverallConvoTrId(latestVersionId);
				view.updateConvoRow(rowId, entry.getValue());
			}
		}

		@Override
		public void convoRowsAdded(IUnversionedReviewSummaryChangelist changelist, LinkedHashMap<String, SafeHtml> newConvoRows) {
			// The LinkedHashMap keeps insertion order, so new rows are appended in the order the
			// model supplied them.
			for (Map.Entry<String, SafeHtml> entry : newConvoRows.entrySet())
			{
				view.addNewConvoRow(entry.getKey(), entry.getValue());
			}
		}

		@Override
		public void annotationsChanged(IUnversionedReviewSummaryChangelist changelist, Map<Integer, SafeHtml> changedAnnotations) {
			for (Map.Entry<Integer, SafeHtml> entry : changedAnnotations.entrySet())
			{
				view.updateAnnotation(entry.getKey(), entry.getValue());
			}
		}

		@Override
		public void versionsChanged(IUnversionedReviewSummaryChangelist changelist, Map<String, FileModifications> pathToFileModifications) {
			// More than one id means several changelists are shown combined, so deletion is
			// blocked with a message and the SCM view's overlay toggle is enabled; scmView must be
			// set through setScmView before this fires. File links are then rebuilt from the new
			// path map.
			int size = changelist.getIds().size();
			if(size > 1) {
				view.setNotDetachableReason("To delete changelists, please use separate view.");
				scmView.setOverlayToggleEnabled(true);
			}
			resetFileLinkifier(pathToFileModifications);
		}

		@Override
		public void numConvosChanged(IUnversionedReviewSummaryChangelist changelist, int numConvos) {
			// Deletability depends on both the conversation count and the id count;
			// canDeleteChangelist picks the message.
			canDeleteChangelist(numConvos, changelist.getIds().size());
		}
		
		@Override
		public void hiddenRevertedFilesChanged(IUnversionedReviewSummaryChangelist changelist, Boolean hiddenRevertedFiles) {
			// A null flag is treated as false, and the empty string clears the notice.
			if (hiddenRevertedFiles != null && hiddenRevertedFiles){
				view.setHiddenRevertedFiles("Reverted files were hidden. See separate view for details");
			} else {
				view.setHiddenRevertedFiles("");
			}
		}
	};
	
	/**
	 * Applies review-wide widths to the materials file table: FILES gets a maximum width, every
	 * other column a fixed one. bind calls it once directly to apply the current widths, because
	 * registering the listener does not replay them.
	 */
	private final  IUnversionedReviewSummaryListener colWidthsListener = new IUnversionedReviewSummaryListener()
	{
		
		@Override
		public void materialsColWidthsChanged(IUnversionedReviewSummary reviewSummary, ColWidths materialsColWidths)
		{
            view.setColumnWidth(IChangelistView.ColumnFilesTable.HIDECHECKBOX, materialsColWidths.getHideFiles());
            view.setMaxColumnWidth(IChangelistView.ColumnFilesTable.FILES, materialsColWidths.getFile());
            view.setColumnWidth(IChangelistView.ColumnFilesTable.LOCATION, materialsColWidths.getLocation());
            view.setColumnWidth(IChangelistView.ColumnFilesTable.ADDED, materialsColWidths.getLinesAdded());
            view.setColumnWidth(IChangelistView.ColumnFilesTable.CHANGED, materialsColWidths.getLinesModified());
            view.setColumnWidth(IChangelistView.ColumnFilesTable.DELETED, materialsColWidths.getLinesDeleted());
		}
	};
	
	/**
	 * Registers itself as the view's presenter, starts loading the user's date-time format through
	 * the API, and adds a window resize handler, since whether a message span overflows depends on
	 * the available width.
	 */
	@Inject
	protected ChangelistPresenter(IHtmlLinkifier linkifier,
			AppPlaceHistoryMapper placeHistoryMapper,
			IUnversionedClientApiAsync api,
			@Assisted IModelRefreshContext<IUnversionedReviewSummaryChangelist> context,
			IErrorHandler errorHandler,
			@Assisted IChangelistView view,
            IUnversionedClientSystemGlobals systemGlobals)
	{
        this.systemGlobals = systemGlobals;
        this.linkifier = linkifier;
		this.placeHistoryMapper = placeHistoryMapper;
		this.api = api;
		this.context = context;
		this.view = view;
		this.errorHandler = errorHandler;
		
		view.setPresenter(this);
		view.setEmptyText("There are no commits");

		DateUtils.setUserDateTimeFormatFromApi(view, api, errorHandler);
        Window.addResizeHandler(new ResizeHandler() {
            @Override
            public void onResize(ResizeEvent event)
            {
                checkExpandButton();
            }
        });
	}

	/**
	 * For each visible row, rebuilds the message span id and button container id from the change
	 * id and shows the button only when the span overflows; e.g. change id 7 gives
	 * "commentContainer7" and "commentExpandButtonContainer7". Runs on window resize and when the
	 * table reports LOADED.
	 */
	public void checkExpandButton()
	{
		for (Object item : getTable().getVisibleItems())
		{
			String buttonId = COMMENT_EXPAND_BUTTON_CONTAINER_PREFIX_ID + ((IReviewSummaryChange)item).getId();
			String spanId = COMMENT_CONTAINER_PREFIX_ID + ((IReviewSummaryChange)item).getId();
			buttonShowOnSpanLoad(buttonId, spanId);
		}
	}

    /**
     * Set from outside; versionsChanged uses it to enable the overlay toggle.
     */
    private IScmView scmView;

    public void setScmView(IScmView scmView)
    {
        this.scmView = scmView;
    }

    public void setVisibleHideFilesHeader()
    {
        view.setVisibleHideFilesHeader();
    }

    public void setInvisibleHideFilesHeader()
    {
        view.setInvisibleHideFilesHeader();
    }

	public IChangelistView getView()
	{
		return view;
	}
	
	/**
	 * The table is initialised before the data provider attaches to it. Each listener is added and
	 * then replayed through its adapter's init so the view shows current values, and column widths
	 * are applied directly. For git changelists the model's change list becomes the provider's
	 * list, the table becomes a display, and the table replaces the plain description.
	 */
	public void bind()
	{
		view.initChangelistTable();

		IUnversionedReviewSummaryChangelist changelist = context.getModel();
		changelist.addChangelistListener(listener);
		ReviewSummaryChangelistAdapter.init(changelist, listener);
		
		changelist.addUnversionedChangelistListener(unversionedListener);
		DMUnversionedReviewSummaryChangelistAdapter.init(changelist, unversionedListener);
		
		IUnversionedReviewSummary rSummary = (IUnversionedReviewSummary)changelist.getScmMaterials().getReviewSummary();
		rSummary.addReviewSummaryListener(participantsListener);
		ReviewSummaryAdapter.init(rSummary, participantsListener);

        rSummary.addUnversionedReviewSummaryListener(colWidthsListener);
        colWidthsListener.materialsColWidthsChanged(rSummary, rSummary.getMaterialsColWidths());
		
		resetFileLinkifier(changelist.getPathToFileModifications());

		if ("git".equals(changelist.getScmMaterials().getToken()))
		{
			List<IReviewSummaryChange> changes = context.getModel().getChanges();
			dataProvider.setList(changes);
			dataProvider.addDataDisplay(getTable());
			
			view.setHiddenChangelistDescription();
			view.setVisibleTable();
		}
	}
		
	/**
	 * Reverses bind: the date column is dropped so a later addOrUpdateColumnDate starts from a
	 * clean table, resetFileLinkifier(null) removes any file link factory, and clearing the
	 * presenter stops the view from calling back.
	 */
	public void unbind()
	{
		linkifier.unregisterUserText(view.getDescription());

		IUnversionedReviewSummaryChangelist changelist = context.getModel();
		changelist.removeChangelistListener(listener);
		changelist.removeUnversionedChangelistListener(unversionedListener);

		removeDateColumn();
		
		IUnversionedReviewSummary rSummary = (IUnversionedReviewSummary)changelist.getScmMaterials().getReviewSummary();
		rSummary.removeReviewSummaryListener(participantsListener);
		ReviewSummaryAdapter.deInit(rSummary, participantsListener);

        rSummary.removeUnversionedReviewSummaryListener(colWidthsListener);
		resetFileLinkifier(null);

		view.setPresenter(null);
	}

	/**
	 * Null-safe; the field ends up null either way, so a repeated call does nothing.
	 */
	private void removeDateColumn()
	{
		if (dateColumn != null)
		{
			getTable().removeColumn(dateColumn);
		}
		dateColumn = null;
	}
	
	private ILinkFactory fileLinkFactory;
	private Column<IReviewSummaryChange, Date> dateColumn;

	/**
	 * Mirrors participantsAdded: only participants without a user carry
	 * unresolvedReviewPoolListener, so only those are detached.
	 */
	private void removeUnresolvedReviewPoolListener(Collection<? extends IReviewParticipant> participants)
	{
		for (IReviewParticipant participant : participants)
		{
			if (participant.getUser() == null) // only participants to whom the review is unassigned are watched
			{	
				participant.removeParticipantListener(unresolvedReviewPoolListener);
			}
		}
	}

	/**
	 * Acts only when the linkifier is enabled. Any previous factory is removed first, so at most
	 * one is registered; a new one is created only for a non-empty map, so a null or empty map (as
	 * unbind passes) leaves no file links.
	 */
	private void resetFileLinkifier(Map<String, FileModifications> pathToFileModifications)
	{
		if (linkifier.isEnabled())
		{
			if (fileLinkFactory != null)
			{
				linkifier.removeLinkFactory(fileLinkFactory);
				fileLinkFactory = null;
			}
			if (pathToFileModifications != null && !pathToFileModifications.isEmpty())
			{
				int reviewId = context.getModel().getScmMaterials().getReviewSummary().getReviewId();
				fileLinkFactory = FileLinkFactory.create(reviewId, pathToFileModifications, null, placeHistoryMapper);
				linkifier.addLinkFactory(fileLinkFactory, context);
			}
		}
	}

	/**
	 * Public refresh that rereads the participant list from the review summary through the model.
	 */
	public void updateParticipants() 
	{
		setParticipants(context.getModel().getScmMaterials().getReviewSummary().getParticipants());
	}

    private void setParticipants(Collection<? extends IReviewParticipant> participants)
	{
        // Keeps only participants with an assigned user and copies them into a list, so the
        // deferred command below sees the same collection the view was given.
        final Collection<? extends IReviewParticipant> userParticipants = Lists.newArrayList(Iterables.filter(participants, new Predicate<IReviewParticipant>()
		{
			@Override
			public boolean apply(IReviewParticipant participant)
			{
				return participant.getUser() != null;  // only participants with an assigned user
			}
		}));
		view.setUserParticipants(userParticipants);

        // Header positions are set through the context's scheduler instead of immediately, after
        // the view has received the participants; returning false makes the command run once.
        context.scheduleIncrementalUpdate(new Scheduler.RepeatingCommand() {
            @Override
            public boolean execute() {
                view.setHeaderPositions(userParticipants);
                return false;
            }
        });
	}
	
	/**
	 * One-shot watcher: when an unassigned participant gets a user it removes itself and refreshes
	 * the participant list so the new user appears.
	 */
	IReviewParticipantListener unresolvedReviewPoolListener = new ReviewParticipantAdapter()
	{
		@Override
		public void userChanged(IReviewParticipant participant, IContributor user)
		{
			participant.removeParticipantListener(this);
			setParticipants(participant.getReviewSummary().getParticipants());
		}
	};
	
	/**
	 * Each change rebuilds the whole participant list; added participants without a user are also
	 * watched, so a later assignment triggers another refresh.
	 */
	IReviewSummaryListener participantsListener = new ReviewSummaryAdapter()
	{
		@Override
	    public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants)
		{
			setParticipants(reviewSummary.getParticipants());
			for (IReviewParticipant participant : addedParticipants)
			{
				if (participant.getUser() == null) // only watch added participants to whom the review is unassigned
				{
					participant.addParticipantListener(unresolvedReviewPoolListener);
				}
			}
		}
	
		@Override
	    public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants)
		{
			setParticipants(reviewSummary.getParticipants());
			removeUnresolvedReviewPoolListener(removedParticipants);
		}
	};

	/**
	 * A null note is saved as the empty string, and the callback is wrapped by refreshAfter on the
	 * context.
	 */
	void saveNote(int versionId, String text, AsyncCallback<Void> callback)
	{
		int reviewId = context.getModel().getScmMaterials().getReviewSummary().getReviewId();
		api.setAnnotation(reviewId, versionId, Strings.nullToEmpty(text), context.refreshAfter(callback));
	}


	/**
	 * Checks run in order and the first match sets the reason; only zero conversations with one id
	 * gives null. E.g. a finished review with 0 conversations and one id, viewed by its creator,
	 * gets the finished-review message because the completion check comes first.
	 */
	private void canDeleteChangelist(final int numConvos ,final int changelistIdsSize)
	{
        boolean isCreator = systemGlobals.getSelf().getId() == context.getModel().getScmMaterials().getReviewSummary().getGeneralInfo().getCreator().getId();
        boolean isAdmin = systemGlobals.showAdminMenu();
        boolean reviewSpecificUploadRestriction = context.getModel().getScmMaterials().getReviewSummary().getGeneralInfo().isUploadRestricted();
        boolean systemWideUploadRestriction = systemGlobals.isReviewUploadRestricted();
        boolean uploadsRestricted = reviewSpecificUploadRestriction || systemWideUploadRestriction;

        // When both restrictions apply, the administrator's message wins over the creator's.
        if(systemWideUploadRestriction && reviewSpecificUploadRestriction && !isCreator && !isAdmin){
            view.setNotDetachableReason("Cannot delete changelists from this review, the administrator has restricted the ability to " +
                    "delete to the creator or administrator users only.");
        } else if (reviewSpecificUploadRestriction && !isCreator && !isAdmin) {
            view.setNotDetachableReason("Cannot delete changelists from this review, the creator has restricted the ability to " +
                    "delete to the creator or administrator users only.");
        }  else if (context.getModel().getScmMaterials().getReviewSummary().getGeneralInfo().getCompletionDate() != null) {
            view.setNotDetachableReason("You cannot delete a changelist from a finished review");
        } else if(numConvos == 0 && changelistIdsSize == 1) {
            view.setNotDetachableReason(null);
        } else if (changelistIdsSize > 1) {
            view.setNotDetachableReason("To delete changelists, please use separate view.");
        } else {
            view.setNotDetachableReason("This changelist cannot be deleted because it contains comments.");
        }
    }

	/**
	 * The ids are copied into a set whose size is reused after success to recompute deletability;
	 * failures go to the error handler's default handling, and refreshAfter wraps the whole
	 * callback.
	 */
	void deleteChangelist()
	{
		int reviewId = context.getModel().getScmMaterials().getReviewSummary().getReviewId();
		final Set<Integer> detachableIds = Sets.newHashSet(context.getModel().getIds());
		api.removeChangelists(reviewId, detachableIds, context.refreshAfter(errorHandler.defaultError(new SuccessCallback<Void>()
		{
			@Override
			public void onSuccess(Void result)
			{
				canDeleteChangelist(context.getModel().getNumConvos(), detachableIds.size());
			}
		})));
	}

	
	/**
	 * Get size of space between file icon and text.
	 */
	static final String getIconTextSpacePx()
	{
		// Unit.PX.getType() yields "px", so this returns "6px".
		return 6 + Style.Unit.PX.getType();
	}
	
	
	
	/**
	 * Always drops and rebuilds the column so it uses the view's current date-time format, then
	 * returns the insertion index for the caller.
	 */
	int addOrUpdateColumnDate()
	{
		removeDateColumn();
		initializeDateColumn();

		getTable().insertColumn(DATE_COLUMN_INDEX, dateColumn, DATE_COLUMN_HEADER);
		
		return DATE_COLUMN_INDEX; // index of inserted column
	}

	private void initializeDateColumn()
	{
		// Reads the format the view holds at call time; the constructor started loading the user's
		// format asynchronously.
		DateTimeFormat dateTimeFormat = view.getUserDateTimeFormat().getDateTimeFormat();
		DateCell dateCell = new DateCell(dateTimeFormat);
		dateColumn = new Column<IReviewSummaryChange, Date>(dateCell) {
			@Override
			public Date getValue(IReviewSummaryChange changelist) {
				return changelist.getDate();
			}
		};
		dateColumn.setSortable(false);
	}

	/**
	 * Plain text column of the commit author, with sorting off.
	 */
	Column<IReviewSummaryChange, String> getColumnAuthor()
	{
		TextCell cell = new TextCell();
		Column<IReviewSummaryChange, String> column = new Column<IReviewSummaryChange, String>(cell) {
			@Override
			public String getValue(IReviewSummaryChange changelist) {
				return changelist.getAuthor();
			}
		};
		column.setSortable(false);
		return column;
	}

	/**
	 * Plain text column of the commit hash, with sorting off.
	 */
	Column<IReviewSummaryChange, String> getColumnHash()
	{
		TextCell cell = new TextCell();
		Column<IReviewSummaryChange, String> column = new Column<IReviewSummaryChange, String>(cell) {
			@Override
			public String getValue(IReviewSummaryChange changelist) {
				return changelist.getHash();
			}
		};
		column.setSortable(false);
		return column;
	}

	/**
	 * Builds one column that renders the first message line, a "..." button and the remaining
	 * lines; the button toggles columnMessageClass on the cell's td, which switches how the rest
	 * is displayed. E.g. "Fix bug\nDetails" gives "Fix bug" and "Details"; a message without
	 * newline gives an empty rest.
	 */
	IdentityColumn<IReviewSummaryChange> getColumnMessage(final CellTable cellTable)
	{
        final String columnMessageClass = "columnMessageClass";

		Column<IReviewSummaryChange, String> firstLineOfMessage = new Column<IReviewSummaryChange, String>(new TextCell()) {
			@Override
			public String getValue(IReviewSummaryChange change)
			{
				String commitMessage = change.getComment();
				// A message that starts with a newline yields an empty first line, since split
				// keeps the leading empty element.
				return commitMessage.split("\n")[FIRST_LINE];
			}
		};

		Column<IReviewSummaryChange, String> restOfMessage = new Column<IReviewSummaryChange, String>(new TextCell()) {
			@Override
			public String getValue(IReviewSummaryChange change)
			{
				String commitMessage = change.getComment();
				// Everything after the first newline, newlines included; e.g. "a\nb\nc" gives
				// "b\nc".
				return commitMessage.contains("\n") ? commitMessage.substring(commitMessage.indexOf("\n") + 1) : "";
			}
		};

		// button that toggles the message class on the enclosing td element
        Column<IReviewSummaryChange, ?> expandButtonColumn = new Column<IReviewSummaryChange, SafeHtml>(new SafeHtmlCell())
        {
            @Override
            public SafeHtml getValue(IReviewSummaryChange change)
            {
				// The button's own id differs from its container id; the script uses it to find
				// the td.
				String buttonId = "expandButton" + change.getId();
				String button = "&nbsp;&nbsp;&nbsp;<button id=\"" + buttonId + "\" class=\"ellipsis-expander\" onClick=\"javascript:" +
                        createJavaScript(buttonId, columnMessageClass) + "\">...</button>";
                return SafeHtmlUtils.fromTrustedString(button);
            }

            String createJavaScript(String buttonId, String className)
            {
                StringBuilder builder = new StringBuilder();
                // The script climbs three parent levels from the button to the td and toggles the
                // class by string search and replace. Since setCellStyleNames below gives the td
                // this class from the start, the first click removes it.
                builder.append("{ var tdElement = document.getElementById('").append(buttonId).append("').parentElement.parentElement.parentElement;  ") //select the td element to expand
                        .append(" var tdClassName = tdElement.className;") //get the current classes
                        .append(" if (tdClassName.indexOf('").append(className).append("') != -1)") //if the class we are looking for exists
                        .append(" { tdElement.className = tdClassName.replace('").append(className).append("', ''); }") //remove the class
                        .append(" else { tdElement.className = tdClassName + '").append(className).append("'; }};"); //add the class
                return builder.toString();
            }
        };
		// The list order is the render order: first line, button, rest. render wraps every
		// TextCell in a message span with id commentContainer plus the change id, and the button
		// in its container span.
		CompositeCell<IReviewSummaryChange> compositeCell = new CompositeCell<IReviewSummaryChange>(Arrays.<HasCell<IReviewSummaryChange, ?>>asList(firstLineOfMessage, expandButtonColumn, restOfMessage))
		{
			@Override
			protected <X> void render(Cell.Context context, IReviewSummaryChange value, final SafeHtmlBuilder sb, HasCell<IReviewSummaryChange, X> hasCell)
			{
                Cell<X> cell = hasCell.getCell();
				if (cell instanceof TextCell)
				{
					String spanId = COMMENT_CONTAINER_PREFIX_ID + value.getId();
					// overflow hidden with a max width that leaves room for the button clips long
					// text, so scrollWidth exceeds offsetWidth exactly when the text is cut off,
					// which is what buttonShowOnSpanLoad measures.
					sb.appendHtmlConstant("<span id='" + spanId +
							"' style='float:left;overflow: hidden;max-width: calc(100% - 40px);' class='textColumnMessageClass " +
							spanId + "'>");
				}
				else
				{
					String buttonContainerId = COMMENT_EXPAND_BUTTON_CONTAINER_PREFIX_ID + value.getId();
					sb.appendHtmlConstant("<span id='" + buttonContainerId + "' style='float:left;'>");
				}
                cell.render(context, hasCell.getValue(value), sb);
				sb.appendHtmlConstant("</span>");
			}
		};

		// Rows exist in the DOM only once the table reports LOADED, so spans can be measured only
		// then.
		cellTable.addLoadingStateChangeHandler(new LoadingStateChangeEvent.Handler()
		{
			@Override
			public void onLoadingStateChanged(LoadingStateChangeEvent event)
			{
				if (event.getLoadingState() == LoadingStateChangeEvent.LoadingState.LOADED)
				{
					checkExpandButton();
				}
			}
		});

		IdentityColumn<IReviewSummaryChange> column = new IdentityColumn<IReviewSummaryChange>(compositeCell);
		// Gives every message td the class that the button's script toggles.
		column.setCellStyleNames(columnMessageClass);
		return column;
	}

	private IsCellTable<IReviewSummaryChange> getTable()
	{
		return this.view.getTable();
	}

	/**
	 * Sets the button container to block when the span's content is wider than its visible box and
	 * to none otherwise; if no span has the id, nothing changes.
	 */
	public static native void buttonShowOnSpanLoad(String buttonId, String spanId)
	/*-{
		var button = $doc.getElementById(buttonId);
		var span = $doc.getElementById(spanId);
		if (span)
		{
			button.style.display = span.offsetWidth < span.scrollWidth? 'block': 'none';
		}
	}-*/;
}
