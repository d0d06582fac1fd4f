/*
 * Drives the review summary page's header: it shows the review number and title and the
 * phase-dependent action buttons, and keeps them current from model events. start() registers
 * three model listeners and fills the view through them, and onStop() removes the same three. The
 * current-phase header pieces come from ten injected assisted factories, one per create method.
 * Review actions from the view go to an ActionsActivity, together with the inherited context.
 * archive visibility depends on a flag that one listener writes and another reads.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.NextStepsActivityCommon;
import com.welvitro.ccollab.webclient.reviewsummary.common.overview.ActionsActivity;
import com.welvitro.ccollab.webclient.reviewsummary.common.overview.IActionsActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.annotating.HeaderAnnotatingActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.finished.HeaderFinishedActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.inspecting.HeaderInspectingActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.nonparticipant.HeaderNonParticipantActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.planning.HeaderPlanningActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.approved.HeaderApprovedActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.waiting.HeaderWaitingActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.rework.HeaderReworkActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.reworknonauthor.HeaderReworkNonAuthorActivity;
import com.welvitro.ccollab.webclient.reviewsummary.header.signoff.HeaderSignOffActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Acts both as the phase-dispatching parent (through NextStepsActivityCommon) and as the action
 * handler for the header view (IActionsActivity).
 */
public class HeaderActivity extends NextStepsActivityCommon implements IActionsActivity {
    private static final Logger LOGGER = Logger.getLogger(HeaderActivity.class.getName());
    private final IHeaderView view;
    private final ActionsActivity actionActivity;
    private final HeaderPlanningActivity.HeaderPlanningActivityFactory planningActivityFactory;
    private final HeaderAnnotatingActivity.HeaderAnnotatingActivityFactory annotateActivityFactory;
    private final HeaderInspectingActivity.HeaderInspectingActivityFactory inspectingActivityFactory;
    private final HeaderWaitingActivity.HeaderWaitingActivityFactory waitingActivityFactory;
    private final HeaderApprovedActivity.HeaderApprovedActivityFactory approvedActivityFactory;
    private final HeaderSignOffActivity.HeaderSignOffActivityFactory signOffActivityFactory;
    private final HeaderReworkActivity.HeaderReworkActivityFactory reworkActivityFactory;
    private final HeaderNonParticipantActivity.HeaderNonParticipantActivityFactory nonParticipantActivityFactory;
    private final HeaderReworkNonAuthorActivity.HeaderReworkNonAuthorActivityFactory reworkNonAuthorActivityFactory;
    private final HeaderFinishedActivity.HeaderFinishedActivityFactory finishedActivityFactory;

    /**
     * Copies each general-info change straight into the matching view setter; only the
     * archive-in-any-phase callback stores state instead of touching the view.
     */
    private final IReviewGeneralInfoListener generalListener = new ReviewGeneralInfoAdapter() {
        @Override
        public void titleChanged(IReviewGeneralInfo generalInfo, String title) {
            view.setReviewTitle(title);
        }

        @Override
        public void whyNotAllowedToCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToCancel) {
            view.setWhyNotAllowedToCancel(whyNotAllowedToCancel);
        }

        @Override
        public void whyNotAllowedToUnCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToUnCancel) {
            view.setWhyNotAllowedToUnCancel(whyNotAllowedToUnCancel);
        }

        @Override
        public void whyNotAllowedToReopenChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReopen) {
            view.setWhyNotAllowedToReopen(whyNotAllowedToReopen);
        }

        @Override
        public void whyNotAllowedToRejectChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReject) {
            view.setWhyNotAllowedToReject(whyNotAllowedToReject);
        }

        @Override
        public void whyNotAllowedToArchiveChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToArchive) {
            view.setWhyNotAllowedToArchive(whyNotAllowedToArchive);
        }

        @Override
        public void isAllowedToAccessDetailedReportPage(IReviewGeneralInfo generalInfo, boolean isAllowedToAccessDetailedReportPage) {
            view.setDetailsVisibility(isAllowedToAccessDetailedReportPage);
        }

        // Only caches the flag, so archive visibility is not recomputed here; it takes effect the
        // next time phaseChanged runs.
        @Override
        public void isAllowedToArchiveReviewInAnyPhase(IReviewGeneralInfo generalInfo, boolean isAllowedArchiveReviewInAnyPhase) {
            HeaderActivity.this.isAllowedArchiveReviewInAnyPhase = isAllowedArchiveReviewInAnyPhase;
        }
    };

    /**
     * Maps the phase to button visibility. For example COMPLETED shows reopen and hides delete and
     * un-cancel, and PLANNING shows delete and hides cancel; archive shows in every phase once the
     * any-phase flag is set.
     */
    private final IReviewMovingOnListener phaseChangeListener = new ReviewMovingOnAdapter() {
        @Override
        public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
            view.setPhase(phase);
            view.setDeleteVisibility(phase == Phase.PLANNING);
            view.setCancelVisibility(phase != Phase.PLANNING && !phase.isTerminal());
            view.setUnCancelVisibility(phase == Phase.CANCELLED);
            view.setReopenVisibility(phase == Phase.COMPLETED);
            view.setRejectVisibility(!phase.isTerminal());
            view.setArchiveVisibility(isAllowedArchiveReviewInAnyPhase || phase.isTerminal());
        }

        // A null status means no signature display. If signing is required, PLANNING shows
        // UNSIGNED and COMPLETED shows the reported status; if not required, null is passed
        // whatever the phase.
        @Override
        public void signatureStatusChanged(IReviewMovingOn movingOn, SignatureStatus status) {
            Phase phase = movingOn.getPhase();
            SignatureStatus signStatus = null;
            if (isRequiredToSign(movingOn)) {
                signStatus = phase == Phase.COMPLETED ? status : SignatureStatus.UNSIGNED;
            }
            view.setSignatureStatus(phase, signStatus);
        }
    };

    /**
     * 'Y' forces signing and 'N' turns it off; any other value falls back to the review template's
     * roles, and a template with no roles yields false because anyMatch on an empty stream is
     * false.
     */
    private boolean isRequiredToSign(IReviewMovingOn movingOn) {
        if (systemGlobals.getESignatureEnableStatus() == 'Y') {
            // If global settings say to 'always', then sign
            return true;
        } else if (systemGlobals.getESignatureEnableStatus() == 'N') {
            // If e-signatures are disabled, don't sign
            return false;
        } else {
            // If e-signatures are enabled on a per-role basis, user should be prompted for password if they have a role
            // that requires e-signatures.
            return movingOn.getReviewSummary().getGeneralInfo().getReviewTemplate().getRoles().stream()
                    .anyMatch(IRole::isRequiredToSign);
        }
    }

    /**
     * The open-defects flag itself is not forwarded; the view is given the current phase again so
     * that whatever it draws from the phase is redrawn.
     */
    private final IReviewSummaryListener reviewSummaryListener = new ReviewSummaryAdapter() {
        @Override
        public void hasOpenDefectsChanged(IReviewSummary reviewSummary, boolean hasOpenDefects) {
            view.setPhase(reviewSummary.getMovingOn().getPhase());
        }
    };

    /**
     * Written by generalListener and read by phaseChangeListener; false until general info reports
     * otherwise.
     */
    private boolean isAllowedArchiveReviewInAnyPhase = false;

    @Inject
    public HeaderActivity(IUnversionedClientSystemGlobals systemGlobals,
                          IHeaderView view,
                          HeaderPlanningActivity.HeaderPlanningActivityFactory planningActivityFactory,
                          HeaderAnnotatingActivity.HeaderAnnotatingActivityFactory annotateActivityFactory,
                          HeaderInspectingActivity.HeaderInspectingActivityFactory inspectingActivityFactory,
                          HeaderWaitingActivity.HeaderWaitingActivityFactory waitingActivityFactory,
                          HeaderApprovedActivity.HeaderApprovedActivityFactory approvedActivityFactory,
                          HeaderReworkActivity.HeaderReworkActivityFactory reworkActivityFactory,
                          HeaderReworkNonAuthorActivity.HeaderReworkNonAuthorActivityFactory reworkNonAuthorActivityFactory,
                          HeaderSignOffActivity.HeaderSignOffActivityFactory signOffActivityFactory,
                          HeaderFinishedActivity.HeaderFinishedActivityFactory finishedActivityFactory,
                          HeaderNonParticipantActivity.HeaderNonParticipantActivityFactory nonParticipantActivityFactory,
                          IUnversionedClientApiAsync api,
                          IErrorHandler errorHandler,
                          PlaceController placeController) {
        // The same view object is handed to the superclass, kept locally for the setters, and
        // given to the ActionsActivity built below.
        super(systemGlobals, view, api, errorHandler, placeController);
        this.planningActivityFactory = planningActivityFactory;
        this.annotateActivityFactory = annotateActivityFactory;
        this.inspectingActivityFactory = inspectingActivityFactory;
        this.waitingActivityFactory = waitingActivityFactory;
        this.approvedActivityFactory = approvedActivityFactory;
        this.signOffActivityFactory = signOffActivityFactory;
        this.reworkActivityFactory = reworkActivityFactory;
        this.reworkNonAuthorActivityFactory = reworkNonAuthorActivityFactory;
        this.finishedActivityFactory = finishedActivityFactory;
        this.nonParticipantActivityFactory = nonParticipantActivityFactory;
        this.view = view;
        // Built here rather than injected, and shares the api, error handler, place controller,
        // globals and view with this activity.
        this.actionActivity = new ActionsActivity(api, errorHandler, placeController, systemGlobals, view);
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        // The superclass starts first, before any listener is attached.
        super.start(eventBus, context);

        IUnversionedReviewSummary model = context.getModel();
        int reviewId = model.getReviewId();

        view.setReviewNumber(reviewId);
        view.setReviewTitle(model.getGeneralInfo().getTitle());

        // Each listener is added for later changes and then initialised against the current model.
        // General info goes first because phaseChanged reads the archive flag that generalListener
        // sets.
        model.getGeneralInfo().addReviewGeneralInfoListener(generalListener);
        ReviewGeneralInfoAdapter.init(model.getGeneralInfo(), generalListener);

        model.getMovingOn().addMovingOnListener(phaseChangeListener);
        ReviewMovingOnAdapter.init(model.getMovingOn(), phaseChangeListener);

        model.addReviewSummaryListener(reviewSummaryListener);
        ReviewSummaryAdapter.init(model, reviewSummaryListener);

        view.setDetailsUri(LegacyUIPlace.getDetailedReportUri(reviewId));
        // This runs after the general-info init, so the unsupported-archive message replaces any
        // reason that init set. A later whyNotAllowedToArchiveChanged event can overwrite it again
        // through the same setter.
        if (systemGlobals.supportsArchiveToZip()) {
            view.setArchiveFileUrl(LegacyUIPlace.getDownloadArchiveUrl(reviewId));
        } else {
            view.setWhyNotAllowedToArchive(systemGlobals.getProductName() +
                    " does not support archiving to zip; please consider upgrading.");
        }

        // Asynchronous; the recent-reviews list arrives after start returns.
        initRecentReviewsHtml();
    }

    @Override
    public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        // Removes exactly the three listeners start added. Without this, the model would keep
        // calling into a view this activity no longer owns.
        super.onStop(context);
        context.getModel().getMovingOn().removeMovingOnListener(phaseChangeListener);
        context.getModel().removeReviewSummaryListener(reviewSummaryListener);
        context.getModel().getGeneralInfo().removeReviewGeneralInfoListener(generalListener);
    }

    /**
     * Each create method passes the context to its assisted factory from HeaderGinModule and
     * returns a fresh activity for that phase's header.
     */
    @Override
    public Activity createPlanningActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        return planningActivityFactory.create(context);
    }

    @Override
    public Activity createAnnotateActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        return annotateActivityFactory.create(context);
    }

    @Override
    public Activity createInspectActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        return inspectingActivityFactory.create(context);
    }

    @Override
    public Activity createWaitingActivityFactory(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        return waitingActivityFactory.create(context);
    }

    @Override
    public Activity createApprovedActivityFactory(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        return approvedActivityFactory.create(context);
    }

    @Override
    public Activity createSignActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        return signOffActivityFactory.create(context);
    }

    @Override
    public Activity createReworkActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        return reworkActivityFactory.create(context);
    }

    @Override
    public Activity createNonParticipantActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        // This factory's create takes no arguments, so the context is not passed on.
        return nonParticipantActivityFactory.create();
    }

    @Override
    public Activity createReworkNonAuthorActivityFactory(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        return reworkNonAuthorActivityFactory.create(context);
    }

    @Override
    public Activity createFinishedActivityFactory(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        return finishedActivityFactory.create(context);
    }

    /**
     * Each action method forwards to actionActivity with the inherited context, so these calls
     * depend on start having run.
     */
    @Override
    public void doCopyReview() {
        actionActivity.doCopyReview(context);
    }

    @Override
    public void deleteReview() {
        actionActivity.deleteReview(context);
    }

    @Override
    public void cancelReview() {
        actionActivity.cancelReview(context);
    }

    @Override
    public void unCancelReview() {
        actionActivity.unCancelReview(context);
    }

    @Override
    public void reopenReview() {
        actionActivity.reopenReview(context);
    }

    @Override
    public void rejectReview(String reason) {
        actionActivity.rejectReview(context, reason);
    }

    @Override
    public void checkAndCancel() {
        actionActivity.checkAndCancel(context);
    }

    @Override
    public void checkAndDelete() {
        actionActivity.checkAndDelete(context);
    }

    @Override
    public void checkAndReject() {
        actionActivity.checkAndReject(context);
    }

    @Override
    public void createComment(String text) {
        actionActivity.createComment(context, text);
    }

    @Override
    public ArrayList<String> getValidRejectReasons() {
        return actionActivity.getValidRejectReasons(context);
    }

    @Override
    public boolean isChatMessageAllowed() {
        return actionActivity.isChatMessageAllowed();
    }

    private void initRecentReviewsHtml() {
        // The request is for the current user's id. The callback is wrapped by
        // errorHandler.defaultError and then by context.ifActive, and on success the integer-keyed
        // string map goes to the view unchanged.
        api.getRecentReviewInfo(systemGlobals.getSelf().getId(), context.ifActive(errorHandler.
                defaultError(new SuccessCallback<Map<Integer, String>>() {
                    @Override
                    public void onSuccess(Map<Integer, String> recentReviewInfo) {
                        view.setRecentReviewsPanelList(recentReviewInfo);
                    }
                })));
    }

    @Override
    public void refreshView() {
        // Only the title width is recalculated; other header state is kept current by the
        // listeners.
        view.refreshReviewTitleWidth();
    }

    @Override
    public String getDefectsLabel() {
        return systemGlobals.getDefectsLabelPluralCapitalized();
    }
}
