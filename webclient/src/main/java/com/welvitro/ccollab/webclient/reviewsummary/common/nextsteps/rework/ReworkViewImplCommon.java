/*
 * Base widget for the rework step. When the request-verification anchor is enabled, a click puts a
 * spinner on it and asks the presenter to finish the rework phase. setMoveOnEnabled overrides the
 * parent view's hook and sets the anchor's enabled state and tooltip.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.rework;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;
import com.welvitro.ccollab.webclient.common.spinner.impl.AnchorSpinnerBuilder;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.AbstractNextStepsSubView;

public abstract class ReworkViewImplCommon extends AbstractNextStepsSubView
        implements IReworkViewCommon, IHasDebugName {

    /**
     * UiBinder fills this field from the template, so it must stay non-private and keep the name
     * the template uses.
     */
    @UiField
    public Anchor requestVerificationButton;

    private ReworkActivityCommon presenter;

    @Override
    public void setPresenter(ReworkActivityCommon presenter) {
        this.presenter = presenter;
    }

    @UiHandler("requestVerificationButton")
    public void onRequestVerificationButtonClick(ClickEvent event) {
        // An Anchor can still deliver clicks while it is disabled, so the handler checks the
        // enabled state itself.
        if (requestVerificationButton.isEnabled()) {
            AnchorSpinnerBuilder anchorSpinnerBuilder = new AnchorSpinnerBuilder(
                    requestVerificationButton);
            // The spinner goes on before the request is sent; the SpinnerCallback gets the builder
            // so the request's outcome can take the spinner down.
            anchorSpinnerBuilder.applySpinner();
            presenter.requestVerification(new SpinnerCallback(anchorSpinnerBuilder,
                    "Review finish rework phase as author"));
        }
    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        // For a base id "summary", the anchor gets the debug id "summary.requestVerification".
        requestVerificationButton.ensureDebugId(baseID + ".requestVerification");
    }

    @Override
    protected void setMoveOnEnabled(boolean enabled, String reason, String fieldErrorsMessage) {
        // The reason becomes the anchor's tooltip whether or not the anchor is enabled.
        requestVerificationButton.setTitle(reason);
        requestVerificationButton.setEnabled(enabled);
    }
}
