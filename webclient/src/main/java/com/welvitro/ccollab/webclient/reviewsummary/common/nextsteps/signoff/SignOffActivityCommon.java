/*
 * Presenter for the sign-off step. Two listeners keep the view current: one on the review's
 * moving-on object reports the review signature status, and one reports the signed-in user's own
 * signature status and sign requirement. Both are registered in start and removed in onStop.
 * Signing runs from the view click to checkAndShowConfirmation, which fetches merge info, then to
 * the confirmation dialog and finally to signOff; declining opens the dialog directly and then
 * calls signOff.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.signoff;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.HasHTML;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.ReviewParticipantHelper;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.spinner.SpinnerBuilder;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;

public class SignOffActivityCommon extends AbstractActivity {

    private final ISignOffViewCommon view;
    protected final IUnversionedClientSystemGlobals systemGlobals;
    private final IUnversionedClientApiAsync api;
    private final IHtmlLinkifier linkifier;
    private final IErrorHandler errorHandler;
    protected final IModelRefreshContext<? extends IUnversionedReviewSummary> context;
    /**
     * Passes review-level status changes straight on to the view.
     */
    private final ReviewMovingOnAdapter listener = new ReviewMovingOnAdapter() {

        @Override
        public void signatureStatusChanged(IReviewMovingOn movingOn, SignatureStatus status) {
            view.setReviewSignatureStatus(status);
        }
    };
    private final ReviewParticipantHelper participantListener;

    public SignOffActivityCommon(ISignOffViewCommon view,
            IUnversionedClientSystemGlobals systemGlobals, IUnversionedClientApiAsync api,
            IHtmlLinkifier linkifier, IErrorHandler errorHandler,
            IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        super();
        this.view = view;
        this.systemGlobals = systemGlobals;
        this.api = api;
        this.linkifier = linkifier;
        this.errorHandler = errorHandler;
        this.context = context;
        // This listener is built in the constructor because it needs systemGlobals.getSelf() and
        // the view parameter; its two overrides pass the participant status and the
        // required-to-sign flag on to the view.
        participantListener = new ReviewParticipantHelper(systemGlobals.getSelf()) {

            @Override
            public void signatureStatusChanged(SignatureStatus status) {
                view.setParticipantSignatureStatus(status);

            }

            @Override
            public void requiredToSignChanged(boolean isRequiredToSign) {
                view.setIsAllowedToSign(isRequiredToSign);
            }
        };
    }

    @Override
    public void start(AcceptsOneWidget panel, EventBus eventBus) {
        // The view gets its presenter before it is shown, because its button handlers call back
        // into this activity.
        view.setPresenter(this);
        panel.setWidget(view);

        IUnversionedReviewSummary model = context.getModel();
        model.getMovingOn().addMovingOnListener(listener);
        ReviewMovingOnAdapter.init(context.getModel().getMovingOn(), listener);
        model.addReviewSummaryListener(participantListener);
        ReviewSummaryAdapter.init(model, participantListener);
    }

    @Override
    public void onStop() {
        // This reverses start: the view loses its presenter and the listeners are detached, so a
        // stopped activity stops pushing status to the view.
        view.setPresenter(null);
        IUnversionedReviewSummary model = context.getModel();
        model.getMovingOn().removeMovingOnListener(listener);
        model.removeReviewSummaryListener(participantListener);
        ReviewSummaryAdapter.deInit(model, participantListener);
    }

    public void setUserText(HasHTML userText, String text) {
        // The linkifier receives the same text twice, once as the content and once wrapped in a
        // TextContainerCleaner, together with the refresh context.
        linkifier.setUserText(userText, context, text, new TextContainerCleaner(text));
    }

    void signOff(final String login, final String password, final SignatureStatus status,
            final SpinnerBuilder spinnerBuilder) {
        // The visitor picks the server call from the status: DECLINED declines, SIGNED signs and
        // UNSIGNED sends nothing. The password is null when SSO is on.
        status.accept(new SignatureStatus.ISignatureStatusVisitor<Void>() {

            @Override
            public Void visitDeclined() {
                // The SpinnerCallback is wrapped by errorHandler.defaultError, and that result by
                // context.refreshAfter; the sign branch builds the same chain with its own label.
                api.declineReviewSignOff(context.getModel().getReviewId(), login, password,
                        context.refreshAfter(errorHandler
                                .defaultError(new SpinnerCallback(spinnerBuilder, "Decline review", true))));
                return null;
            }

            @Override
            public Void visitSigned() {
                api.signReview(context.getModel().getReviewId(), login, password,
                        context.refreshAfter(errorHandler
                                .defaultError(new SpinnerCallback(spinnerBuilder, "Sign review", true))));
                return null;
            }

            @Override
            public Void visitUnsigned() {
                // No request is made here, so nothing in this branch removes the spinner.
                return null;
            }
        });
    }

    void checkAndShowConfirmation(final SpinnerBuilder spinnerBuilder) {
        // This callback serves only the merge-info fetch; the dialog opened on success keeps the
        // same spinner builder.
        AsyncCallback<IPullRequestInfo> callback = new AsyncCallback<IPullRequestInfo>() {

            @Override
            public void onFailure(Throwable caught) {
                spinnerBuilder.getOriginalElement();
                // remove the spinner and re-enable the button
                spinnerBuilder.enableElement();
                // A failure only logs and restores the button; no dialog is shown and the error
                // handler is not used.
                GWT.log("Review sign");
            }

            @Override
            public void onSuccess(IPullRequestInfo pullRequestInfo) {
                // The fetched info lets the dialog show the pull request state message for
                // completing the review.
                ConfirmReviewSignOffDialog.show(SignOffActivityCommon.this, SignatureStatus.SIGNED,
                        pullRequestInfo, spinnerBuilder, systemGlobals);
            }
        };

        // This callback reaches the API through context.ifActive, unlike the sign and decline
        // calls, which use refreshAfter.
        api.getPullRequestInfoForMerge(context.getModel().getReviewId(), context.ifActive(callback));
    }
}
