/*
 * Runs the review summary screen: it picks the enabled sub-activities, loads the review summary
 * and its materials in parallel on first start, then keeps the model current through a
 * ModelRefreshManager. The summary callback creates the refresh manager, starts the sub-activities
 * and attaches the view, while the joined callback merges the materials into the model and only
 * then turns on periodic refresh. Each refresh sends the model's update token and merges the
 * returned delta, applying the resulting updates one by one with the view's scroll position kept.
 * The running flag, refresh manager and pausable event bus are shared state: a start that finds a
 * refresh manager resumes with them, while a stop discards them so the next start loads everything
 * again.
 */
package com.welvitro.ccollab.webclient.reviewsummary;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.google.web.bindery.event.shared.UmbrellaException;
import com.welvitro.ccollab.datamodel.client.IAutomaticLink;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewMaterials;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.PausableEventBus;
import com.welvitro.ccollab.webclient.activity.AbstractCompositeActivity;
import com.welvitro.ccollab.webclient.activity.SubActivity;
import com.welvitro.ccollab.webclient.common.ReviewSummaryChangedEvent;
import com.welvitro.ccollab.webclient.common.SimpleRepeatingCommand;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.activitytracker.IActivityTracker;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.async.AsyncRunnable;
import com.welvitro.ccollab.webclient.common.async.JoinedAsyncRunnable;
import com.welvitro.ccollab.webclient.common.dialog.DialogWithHistoryBackAction;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.AutomaticLinkFactory;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.metrics.IMetrics;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.refresh.ModelRefreshManager;
import com.welvitro.ccollab.webclient.reviewsummary.checklists.ChecklistActivity;
import com.welvitro.ccollab.webclient.reviewsummary.defectlog.DefectLogActivity;
import com.welvitro.ccollab.webclient.reviewsummary.generalchat.GeneralChatActivity;
import com.welvitro.ccollab.webclient.reviewsummary.generalinfo.GeneralInfoActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.HeaderActivity;
import com.welvitro.ccollab.webclient.reviewsummary.materials.MaterialsActivity;
import com.welvitro.ccollab.webclient.reviewsummary.overview.OverviewActivity;
import com.welvitro.ccollab.webclient.reviewsummary.participants.ParticipantsActivity;
import com.welvitro.ccollab.webclient.reviewsummary.pcf.PCFActivity;
import com.welvitro.ccollab.webclient.reviewsummary.workitems.RemoteSystemItemsActivity;
import com.welvitro.collections.Pair;
import com.welvitro.util.HashMaps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Review summary screen; hosts all review sub-screens
 */
public class ReviewSummaryActivity extends AbstractCompositeActivity<IModelRefreshContext<? extends IUnversionedReviewSummary>> implements IReviewSummaryActivity {
    /**
     * Subsystem and event-group keys for metrics.trace during the initial load; start opens the
     * group with "begin" and a deferred update closes it with traceEnd after the materials UI is
     * set up.
     */
    static final String TRACE_SUBSYSTEM = "ReviewSummary";
    static final String TRACE_INITIAL_LOAD_EVENT_GROUP = "initialLoad";

    private final static Logger LOGGER = Logger.getLogger(ReviewSummaryActivity.class.getName());

    /**
     * Identity of the activity: equals and hashCode use only this id, whatever the loading state.
     */
    private final int reviewId;
    private final IReviewSummaryView view;
    private final IUnversionedClientApiAsync api;
    private final IErrorHandler errorHandler;
    private final ModelRefreshManager.IModelRefreshManagerFactory<DMUnversionedReviewSummary> modelRefreshManagerFactory;
    private final IHtmlLinkifier linkifier;
    private final IActivityTracker activityTracker;
    private final IMetrics metrics;
    /**
     * Held apart from the sub-activity list because file versions, consolidation methods and
     * hidden-file state are read from it and pushed to it directly.
     */
    private final MaterialsActivity materialsActivity;
    /**
     * Held so that resuming a paused screen can reset its title.
     */
    private final GeneralInfoActivity generalInfo;

    /**
     * True from the first start until cancel or stop; the load callbacks and the change-event
     * handler check it and do nothing when it is false, so results that arrive late are dropped.
     */
    private boolean running;
    /**
     * Set only after the joined load has merged the materials into the model, and cleared on stop.
     */
    private boolean filesLoaded;
    /**
     * Saved by pause and restored when start resumes.
     */
    private int pausedScrollPosition;
    /**
     * Created inside the summary callback, not in start itself; null means the first load has not
     * reached that point or the activity was stopped, which isStopped and the file-version getters
     * rely on.
     */
    private ModelRefreshManager<DMUnversionedReviewSummary> refreshManager;
    /**
     * Wraps the bus from the first start so that handlers registered here and by sub-activities
     * can be paused and resumed together; set to null on stop.
     */
    private PausableEventBus pausableEventBus;
    /**
     * Model that updateReviewSummaryFiles merges reloaded materials into; it is set only when the
     * joined initial load succeeds.
     */
    private DMUnversionedReviewSummary reviewSummaryPersistant;
    /**
     * List stored and returned through setFilesCache and getFilesCache; reset to null whenever
     * file updates are scheduled or materials are reloaded.
     */
    private List<Integer> filesCache;

    /**
     * The review id comes from the assisted factory, everything else from injection. The ten
     * sub-activities go to the superclass in a fixed order, less those whose feature key
     * WebClientUtils reports as disabled, and the materials sub-activity gets a back reference to
     * this activity.
     */
    @Inject
    public ReviewSummaryActivity(@Assisted int reviewId, IReviewSummaryView view, IUnversionedClientApiAsync api,
                                 IErrorHandler errorHandler,
                                 ModelRefreshManager.IModelRefreshManagerFactory<DMUnversionedReviewSummary> modelRefreshManagerFactory,
                                 final IHtmlLinkifier linkifier,
                                 IActivityTracker activityTracker,
                                 IMetrics metrics,
                                 HeaderActivity header,
                                 OverviewActivity overview,
                                 GeneralInfoActivity generalInfo,
                                 ChecklistActivity checklist,
                                 ParticipantsActivity participants,
                                 RemoteSystemItemsActivity RemoteSystemItem,
                                 PCFActivity pcf,
                                 DefectLogActivity defectLog,
                                 GeneralChatActivity chat,
                                 MaterialsActivity materials) {

        // Iterables.filter returns a lazy view, so the predicate, and with it the hiding of a
        // disabled section's widget, runs each time the list is iterated rather than once here.
        super(Iterables.filter((Iterable) Arrays.<SubActivity>asList(header, overview, generalInfo, checklist, participants, RemoteSystemItem, pcf, defectLog, chat, materials), new Predicate<SubActivity<?>>() {
            @Override
            public boolean apply(SubActivity<?> subActivity) {
                // Each branch matches one sub-activity by identity against its feature key; a
                // match that is disabled hides that section of the view and drops the sub-activity
                // so it is never started.
                if (subActivity == overview && WebClientUtils.isDisabled("overview")) {
                    view.getOverview().asWidget().setVisible(false);
                    return false;
                }
                if (subActivity == generalInfo && WebClientUtils.isDisabled("generalInfo")) {
                    view.getGeneralInfo().asWidget().setVisible(false);
                    return false;
                }
                if (subActivity == checklist && WebClientUtils.isDisabled("checklist")) {
                    view.getChecklist().asWidget().setVisible(false);
                    return false;
                }
                if (subActivity == header && WebClientUtils.isDisabled("header")) {
                    view.getHeader().asWidget().setVisible(false);
                    return false;
                }
                if (subActivity == RemoteSystemItem && WebClientUtils.isDisabled("remoteSystemItem")) {
                    view.getRemoteSystemItem().asWidget().setVisible(false);
                    return false;
                }
                if (subActivity == participants && WebClientUtils.isDisabled("participants")) {
                    view.getParticipants().asWidget().setVisible(false);
                    return false;
                }
                if (subActivity == pcf && WebClientUtils.isDisabled("pcf")) {
                    view.getPCF().asWidget().setVisible(false);
                    return false;
                }
                if (subActivity == defectLog && WebClientUtils.isDisabled("defectLog")) {
                    view.getDefectLog().asWidget().setVisible(false);
                    return false;
                }
                if (subActivity == chat && WebClientUtils.isDisabled("chat")) {
                    view.getChat().asWidget().setVisible(false);
                    return false;
                }
                if (subActivity == materials && WebClientUtils.isDisabled("materials")) {
                    view.getMaterials().asWidget().setVisible(false);
                    return false;
                }
                // Any sub-activity whose feature is not disabled stays in the list.
                return true;
            }
        }));

        this.reviewId = reviewId;
        this.view = view;
        this.api = api;
        this.errorHandler = errorHandler;
        this.modelRefreshManagerFactory = modelRefreshManagerFactory;
        this.linkifier = linkifier;
        this.activityTracker = activityTracker;
        this.metrics = metrics;
        this.materialsActivity = materials;
        // Given before any start, so the materials sub-activity can call back into this activity
        // from then on.
        this.materialsActivity.setReviewSummaryActivity(this);
        this.generalInfo = generalInfo;
    }

    /**
     * Determines whether section edit mode should be enabled automatically.
     *
     * @param systemGlobals
     * @param review
     * @param valid
     * @param whyNotAllowedToModify
     * @return true if edit mode should be enabled automatically
     */
    public static boolean isAutoEnableSectionEditMode(IUnversionedClientSystemGlobals systemGlobals, IUnversionedReviewSummary review, boolean valid, String whyNotAllowedToModify) {
        // Auto edit mode needs no reason blocking modification, where null and empty both mean
        // none, plus an invalid review or a next phase of PLANNING. Example: valid is true, phase
        // PLANNING, reason "" gives true; the same with reason "locked" gives false. When valid is
        // false, review is not read at all.
        return ((!valid || Phase.PLANNING.equals(review.getMovingOn().getPhase())) &&
                Strings.isNullOrEmpty(whyNotAllowedToModify));
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances for the same review id are equal even if one is loaded and the other is
        // not, which keeps equals consistent with hashCode.
        return (obj instanceof ReviewSummaryActivity) && (((ReviewSummaryActivity) obj).reviewId == reviewId);
    }

    @Override
    public int hashCode() {
        // Boxes the id, so the hash equals reviewId itself.
        return Objects.hashCode(reviewId);
    }

    @Override
    public void start(final AcceptsOneWidget panel, EventBus eventBus) {
        // Created only once per load; on resume the existing wrapper is kept and resumed with the
        // bus passed this time.
        if (pausableEventBus == null) {
            pausableEventBus = new PausableEventBus(eventBus);
        }

        // Resume path: the view is reattached, its scroll position restored, a refresh requested
        // at once and paused events released; nothing is reloaded.
        if (refreshManager != null) {  // previously created view

            refreshManager.start();
            panel.setWidget(view);
            view.scrollTo(pausedScrollPosition);
            refreshManager.scheduleRefresh();
            pausableEventBus.resume(eventBus);
            generalInfo.resetTitle();
            return;
        }

        // First load from here on: the trace group opened now is closed after the materials UI has
        // been set up.
        metrics.trace(TRACE_SUBSYSTEM, TRACE_INITIAL_LOAD_EVENT_GROUP, "begin");

        running = true;

        // The summary without files and the review materials are requested side by side; the
        // callback passed to run below receives both as a Pair.
        AsyncRunnable<Pair<DMUnversionedReviewSummary, DMUnversionedReviewMaterials>> getReviewSummaryApi =
                JoinedAsyncRunnable.create(
                        new AsyncRunnable<DMUnversionedReviewSummary>() {
                            @Override
                            public void run(AsyncCallback<DMUnversionedReviewSummary> callback) {
                                // Wrapping lets the summary drive the UI as soon as it arrives,
                                // without waiting for the materials; super.onSuccess at the end
                                // then passes the result on to the join.
                                callback = new AsyncCallbackWrapper<DMUnversionedReviewSummary>(callback) {
                                    @Override
                                    public void onSuccess(DMUnversionedReviewSummary reviewSummary) {
                                        // Returning here also skips super.onSuccess, so the join
                                        // never gets this result.
                                        if (!running) {
                                            return;
                                        }

                                        metrics.trace(TRACE_SUBSYSTEM, TRACE_INITIAL_LOAD_EVENT_GROUP, "end load data except materials");

                                        // RefreshRunnable and the change-event handler read
                                        // refreshManager, so it has to be assigned before either
                                        // can run.
                                        refreshManager = modelRefreshManagerFactory.create(new RefreshRunnable());
                                        refreshManager.setModel(reviewSummary);
                                        refreshManager.setRefreshInterval(-1); // don't schedule refresh until initialization completes
                                        refreshManager.start();

                                        // Registered on the pausable bus so it stays quiet while
                                        // paused; each change event requests an extra refresh
                                        // while the activity runs.
                                        pausableEventBus.addHandler(
                                                ReviewSummaryChangedEvent.TYPE,
                                                new ReviewSummaryChangedEvent.IReviewSummaryChangedHandler() {
                                                    @Override
                                                    public void reviewSummaryChanged(ReviewSummaryChangedEvent event) {
                                                        if (running) {
                                                            refreshManager.scheduleRefresh();
                                                        }
                                                    }
                                                }
                                        );

                                        // Registers the template's automatic links with the
                                        // linkifier; onStop removes the set read from the model at
                                        // that time.
                                        if (linkifier.isEnabled()) {
                                            for (IAutomaticLink link : reviewSummary.getGeneralInfo().getTemplate().getAutomaticLinks()) {
                                                AutomaticLinkFactory.add(linkifier, link, refreshManager);
                                            }
                                        }

                                        // Sub-activities start with the pausable bus and the
                                        // refresh manager before the view is put into the panel.
                                        startSubActivities(pausableEventBus, refreshManager);
                                        view.setError(null);
                                        panel.setWidget(view);
                                        // Discards activity recorded during loading, so the first
                                        // refresh passes on only what was tracked afterwards.
                                        activityTracker.readAndReset();

                                        metrics.trace(TRACE_SUBSYSTEM, TRACE_INITIAL_LOAD_EVENT_GROUP, "end synchronous everything-but-materials UI init");
                                        // Queued on the refresh manager to trace the end of the
                                        // asynchronous part of the UI set-up.
                                        refreshManager.scheduleJoin(new Runnable() {
                                            @Override
                                            public void run() {
                                                metrics.trace(TRACE_SUBSYSTEM, TRACE_INITIAL_LOAD_EVENT_GROUP, "end asynchronous everything-but-materials UI init");
                                            }
                                        });

                                        // The popup is shown on top of the loaded view; loading
                                        // carries on.
                                        if (reviewSummary.isReviewIsUnderConstruction()) {
                                            PopupErrorHandler.popupError(" ", "Pull request files are being uploaded. Please wait", new StandardDialog(), null);
                                        }

                                        super.onSuccess(reviewSummary);
                                    }
                                };

                                // With materials disabled, -1 is sent instead of a width measured
                                // from the view.
                                float changelistTableCharWidth;
                                if (!WebClientUtils.isDisabled("materials")) {
                                    changelistTableCharWidth = view.getChangelistTableCharWidth();
                                } else {
                                    changelistTableCharWidth = -1;
                                }
                                api.getReviewSummaryEverythingButFiles(reviewId, changelistTableCharWidth, callback);
                            }
                        },
                        new AsyncRunnable<DMUnversionedReviewMaterials>() {
                            @Override
                            public void run(AsyncCallback<DMUnversionedReviewMaterials> callback) {
                                // Only adds a trace point before handing the result to the join;
                                // final so the deferred command below can use it.
                                final AsyncCallback<DMUnversionedReviewMaterials> finalCallback = new AsyncCallbackWrapper<DMUnversionedReviewMaterials>(callback) {
                                    @Override
                                    public void onSuccess(DMUnversionedReviewMaterials result) {
                                        metrics.trace(TRACE_SUBSYSTEM, TRACE_INITIAL_LOAD_EVENT_GROUP, "end load files");
                                        super.onSuccess(result);
                                    }
                                };
                                // With materials disabled no request is sent; an empty materials
                                // object with -1 column widths is delivered from a deferred
                                // command, so the join still completes asynchronously as with a
                                // real response.
                                if (!WebClientUtils.isDisabled("materials")) {
                                    api.getReviewMaterials(reviewId, view.getChangelistTableCharWidth(), finalCallback);
                                } else {
                                    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                                        @Override
                                        public void execute() {
                                            finalCallback.onSuccess(new DMUnversionedReviewMaterials(HashMaps.emptyHashMap(),
                                                    HashMaps.emptyHashMap(),
                                                    new AbstractChangelistPresenter.ColWidths(-1)));
                                        }
                                    });
                                }
                            }
                        }
                );

        // Joined outcome: failures go to handleApiError, success merges the materials and enables
        // periodic refresh.
        getReviewSummaryApi.run(new AsyncCallback<Pair<DMUnversionedReviewSummary, DMUnversionedReviewMaterials>>() {
            @Override
            public void onFailure(Throwable caught) {
                if (!running) {
                    return;
                }

                // If every cause of an UmbrellaException has the same class, the first cause
                // replaces it so handleApiError can recognise it. Example: two
                // ReviewAccessExceptions give the access popup; a ReviewAccessException next to a
                // RuntimeException, or no causes at all, leave the umbrella for the generic
                // handler.
                if (caught instanceof UmbrellaException) {
                    // check if all exceptions are the same type and if they are, use that one instead.
                    Throwable common = null;
                    for (Throwable cause : ((UmbrellaException) caught).getCauses()) {
                        if (common == null) {
                            common = cause;
                        } else if (!common.getClass().equals(cause.getClass())) {
                            common = null;
                            break;
                        } // else same type as common
                    }

                    if (common != null) {
                        caught = common;
                    }
                }

                handleApiError(caught);
            }

            @Override
            public void onSuccess(Pair<DMUnversionedReviewSummary, DMUnversionedReviewMaterials> result) {
                if (!running) {
                    return;
                }

                DMUnversionedReviewSummary reviewSummary = result.getA();
                DMUnversionedReviewMaterials files = result.getB();

                // Kept for later materials reloads by updateReviewSummaryFiles.
                reviewSummaryPersistant = reviewSummary;
                // updateFiles merges the files into the model and returns view updates, which are
                // applied incrementally.
                runUpdates(reviewSummary.updateFiles(files));
                // Marked loaded once the updates are scheduled, before they have run.
                filesLoaded = true;
                // Traces the end of the materials UI set-up, then closes the initial-load group
                // from one more deferred update.
                refreshManager.scheduleJoin(
                        new Runnable() {
                            @Override
                            public void run() {
                                metrics.trace(TRACE_SUBSYSTEM, TRACE_INITIAL_LOAD_EVENT_GROUP, "end materials UI init");
                                refreshManager.scheduleDeferredUpdate(new Scheduler.ScheduledCommand() {
                                    @Override
                                    public void execute() {
                                        metrics.traceEnd(TRACE_SUBSYSTEM, TRACE_INITIAL_LOAD_EVENT_GROUP);
                                    }
                                });
                            }
                        }
                );

                // The server interval is in seconds; e.g. 30 becomes 30000 ms, replacing the -1
                // set when the manager was created.
                refreshManager.setRefreshInterval(reviewSummary.getRefreshInterval() * 1000);  // now we can initiate a refresh
            }
        });
        // Runs right after the requests are sent, before any response and before the view is put
        // into the panel.
        view.getHeader().setDefaultAnchorActive();
    }

    @Override
    public void onCancel() {
        // Clearing running makes pending load callbacks drop their results; the refresh manager is
        // left as it is.
        super.onCancel();
        running = false;
    }

    @Override
    public void onStop() {
        // A plain stop is ignored while paused; forceStop goes through even then.
        onStop(false);
    }

    private void onStop(boolean forceStop) {
        if (refreshManager == null) {
            return;
        }
        if (!forceStop && refreshManager.isPaused()) {
            return;                                         // start() & stop() could be called with Paused state
        }

        // Order matters: refreshing stops, the superclass stops the sub-activities, links are
        // removed while the model is still reachable through refreshManager, and only then are the
        // references cleared.
        refreshManager.stop();
        running = false;
        super.onStop();

        if (linkifier.isEnabled()) {
            for (IAutomaticLink link : refreshManager.getModel().getGeneralInfo().getTemplate().getAutomaticLinks()) {
                AutomaticLinkFactory.remove(linkifier, link);
            }
        }

        // With these cleared the next start loads everything again and isStopped returns true.
        refreshManager = null;
        filesLoaded = false;
        pausableEventBus = null;
    }

    @Override
    public boolean isStopped() {
        return refreshManager == null;
    }

    @Override
    public int getReviewId() {
        return reviewId;
    }

    @Override
    public void pause() {
        // A second pause does nothing, so the scroll position saved by the first one is kept.
        if ((refreshManager != null) && (!refreshManager.isPaused())) {
            refreshManager.pause();
            pausableEventBus.pause();
            pausedScrollPosition = view.getScrollPosition();
        }
    }

    @Override
    public void forceStop() {
        onStop(true);
    }

    @Override
    public boolean isFilesLoaded() {
        return filesLoaded;
    }

    @Override
    public List<Integer> getFileVersions() {

        // Before the refresh manager exists or after stop, an empty list is returned without
        // asking the materials sub-activity.
        if (refreshManager == null) {
            return Collections.emptyList();
        }

        return materialsActivity.getFileVersions();
    }

    @Override
    public List<Integer> getFileVersions(boolean skipHiddenVersions) {

        // Same guard as the overload without the flag.
        if (refreshManager == null) {
            return Collections.emptyList();
        }

        return materialsActivity.getFileVersions(skipHiddenVersions);
    }

    /**
     * Reloads only the materials, in edit or normal mode with the current consolidation methods,
     * and does nothing when materials are disabled. The result is merged into
     * reviewSummaryPersistant, which is set by the joined initial load.
     */
    public void updateReviewSummaryFiles(final boolean editMode) {
        if (!WebClientUtils.isDisabled("materials")) {
            HashMap<String, ScmConsolidationMethod> consolidationMethods = materialsActivity.getConsolidationMethods();

            api.getReviewMaterials(reviewId, view.getChangelistTableCharWidth(), editMode, consolidationMethods, new AsyncCallback<DMUnversionedReviewMaterials>() {
                @Override
                public void onSuccess(DMUnversionedReviewMaterials result) {
                    // Result is dropped if the activity was stopped while the request was pending.
                    if (refreshManager == null) {
                        return;
                    }
                    filesCache = null;

                    runUpdates(reviewSummaryPersistant.updateFiles(result));
                    // The hide-files header shows only when the server allows hiding and edit mode
                    // is on; the hidden-file count is updated in every case.
                    if (result.isAllowHideFiles()) {
                        if (editMode) {
                            materialsActivity.setVisibleHideFilesHeader();
                        } else {
                            materialsActivity.setInvisibleHideFilesHeader();
                        }
                    } else {
                        materialsActivity.setInvisibleHideFilesHeader();
                    }
                    materialsActivity.setHiddenFilesCount(result.getHidedFilesCount());
                }

                @Override
                public void onFailure(Throwable caught) {
                    errorHandler.onError(caught);
                }
            });
        }
    }

    @Override
    public boolean isOverlayMode() {
        // Overlay mode means every entry's consolidation method is CONSOLIDATE_ALL; an empty map
        // therefore counts as overlay mode.
        for (Map.Entry<String, ScmConsolidationMethod> entry : materialsActivity.getConsolidationMethods().entrySet()) {
            ScmConsolidationMethod consolidationMethod = entry.getValue();
            if (consolidationMethod != ScmConsolidationMethod.CONSOLIDATE_ALL) {
                return false;
            }
        }

        return true;
    }

    @Override
    public List<Integer> getFilesCache() {
        return filesCache;
    }

    @Override
    public void setFilesCache(List<Integer> filesCache) {
        this.filesCache = filesCache;
    }

    private void handleApiError(Throwable caught) {
        // A missing review or missing access gets its own dialog built with the dashboard link;
        // every other error goes to the general error handler.
        String dashboardURL = WebClientUtils.getDashboardLink();

        if (caught instanceof ReviewDoesNotExistException) {
            showPopup("Check Review Number", caught.getMessage() + "\n\nCheck your review number and try again.", dashboardURL);
        } else if (caught instanceof ReviewAccessException) {
            showPopup("Insufficient Privileges", "You do not have access to Review #" + reviewId + ".\n\nPlease contact an administrator.", dashboardURL);
        } else {
            errorHandler.onError(caught);
        }
    }

    private void showPopup(String title, String msg, String url) {
        PopupErrorHandler.popupError(title, "\n" + msg, new DialogWithHistoryBackAction(url), null);
    }

    /**
     * Applies updates one at a time through the refresh manager's incremental scheduling, each run
     * with the view's scroll position kept. An empty list schedules nothing and leaves filesCache
     * as it is; otherwise the cache is cleared first.
     */
    private void runUpdates(List<IUpdate> updates) {
        if (updates.isEmpty()) {
            return;
        }

        filesCache = null;

        refreshManager.scheduleIncrementalUpdate(new SimpleRepeatingCommand<IUpdate>(updates) {
            @Override
            protected void execute(final IUpdate update) {
                view.preserveScroll(new Runnable() {
                    @Override
                    public void run() {
                        update.run();
                    }
                });
            }
        });
    }

    /**
     * Assisted-inject factory: the caller gives reviewId, and injection supplies every other
     * constructor argument.
     */
    public static interface IReviewSummaryActivityFactory {
        ReviewSummaryActivity create(int reviewId);
    }

    /**
     * Refresh body run by the refresh manager: it sends the current consolidation methods, table
     * width, the model's update token and the activity tracked since the last read, then merges
     * the delta the server returns.
     */
    private class RefreshRunnable implements AsyncRunnable<Boolean> {
        @Override
        public void run(AsyncCallback<Boolean> callback) {
            HashMap<String, ScmConsolidationMethod> consolidationMethods = materialsActivity.getConsolidationMethods();
            final float changelistTableCharWidth = view.getChangelistTableCharWidth();

            api.getReviewSummary(
                    reviewId,
                    consolidationMethods,
                    changelistTableCharWidth,
                    refreshManager.getModel().getUpdateToken(),
                    activityTracker.readAndReset(),
                    refreshManager.ifActive(
                            new AsyncCallback<DMUnversionedReviewSummary>() {
                                @Override
                                public void onSuccess(DMUnversionedReviewSummary deltaReviewSummary) {
                                    // The delta is merged into the live model held by the refresh
                                    // manager, not kept as the new model.
                                    final DMUnversionedReviewSummary reviewSummary = refreshManager.getModel();

                                    // Hide-file settings are taken from the delta before the
                                    // merge.
                                    materialsActivity.setAllowHideFiles(deltaReviewSummary.isAllowHideFiles());
                                    materialsActivity.setHiddenFilesCount(deltaReviewSummary.getHidedFilesCount());

                                    // The interval is read from the model after the merge, so a
                                    // new server interval applies from the next cycle; e.g. 60
                                    // seconds becomes 60000 ms.
                                    try {
                                        // updateFrom changes the model in place and returns the
                                        // updates the view needs.
                                        List<IUpdate> updates = reviewSummary.updateFrom(deltaReviewSummary);
                                        runUpdates(updates);
                                    } finally {
                                        // Runs even if the update fails, so refreshing keeps going.
                                        refreshManager.setRefreshInterval(reviewSummary.getRefreshInterval() * 1000);
                                        callback.onSuccess(true);
                                    }
                                }

                                @Override
                                public void onFailure(Throwable caught) {
                                    // A missing review or lost access gets its own popup; any other
                                    // failure is reported by the refresh manager. Either way the
                                    // refresh ends.
                                    if (caught instanceof ReviewDoesNotExistException || caught instanceof ReviewAccessException) {
                                        handleApiError(caught);
                                        callback.onSuccess(false);
                                    } else {
                                        callback.onFailure(caught);
                                    }
                                }
                            }
                    )
            );
        }
    }
}
