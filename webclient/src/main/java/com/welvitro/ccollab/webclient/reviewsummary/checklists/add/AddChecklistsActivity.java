/*
 * Lets a user pick one of the review's template checklists and add it to the review. The
 * constructor installs a renderer on the view's select. start binds the view, listens for
 * selection changes and fills the select from the model, and each change reruns the add-button
 * check. A click on add asks for confirmation and calls the API only on confirm, reloading the
 * browser on success. onStop undoes start, so clicks depend on the activity being started, since
 * addButtonClicked reads the context that onStop clears.
 */
package com.welvitro.ccollab.webclient.reviewsummary.checklists.add;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddChecklistsActivity
        extends AbstractSubActivity<IModelRefreshContext<? extends IReviewSummary>> {
    private final IAddChecklistsView view;
    private final IUnversionedClientApiAsync api;
    private final IUnversionedClientSystemGlobals systemGlobals;
    private final IErrorHandler errorHandler;
    private final MultiHandlerRegistration handlerRegistrations = new MultiHandlerRegistration();
    /**
     * Set in start and nulled in onStop; addButtonClicked and the dialog's OK handler both read
     * it.
     */
    private IModelRefreshContext<? extends IReviewSummary> context;

    @Inject
    public AddChecklistsActivity(IAddChecklistsView view,
                                 IUnversionedClientApiAsync api,
                                 IUnversionedClientSystemGlobals systemGlobals, IErrorHandler errorHandler) {
        this.view = view;
        this.api = api;
        this.systemGlobals = systemGlobals;
        this.errorHandler = errorHandler;

        IsCustomValueListBox<ITemplateChecklist> templateChecklistSelect = view.getTemplateChecklistSelect();
        // A null entry, such as the cleared selection, renders as the "-- Select --" placeholder;
        // other entries show their title, escaped by SafeHtmlUtils.fromString.
        templateChecklistSelect.setRenderer(new AbstractSafeHtmlRenderer<ITemplateChecklist>() {
            @Override
            public SafeHtml render(ITemplateChecklist object) {
                return SafeHtmlUtils.fromString(object == null ? "-- Select --" : object.getTitle());
            }
        });
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends IReviewSummary> context) {
        this.context = context;
        view.setPresenter(this);

        // Every selection change recomputes whether add is allowed; the registration is kept so
        // onStop can remove it.
        handlerRegistrations.add(view.getTemplateChecklistSelect().addValueChangeHandler(event -> updateAddButtonEnablement()));

        // Copies the model's list, so the select is handed its own list rather than the model's
        // one.
        List<ITemplateChecklist> templateChecklists = new ArrayList<>(context.getModel().getTemplateChecklists());
        initTemplateChecklists(templateChecklists);
    }

    @Override
    public void onStop(IModelRefreshContext<? extends IReviewSummary> context) {
        super.onStop(context);
        handlerRegistrations.removeHandler();
        // Clears the selection and options so a later start begins from an empty select.
        view.getTemplateChecklistSelect().setValue(null);
        view.getTemplateChecklistSelect().setAcceptableValues(Collections.EMPTY_LIST);
        view.setPresenter(null);

        this.context = null;
    }

    public IsWidget getView() {
        return view;
    }

    /**
     * With an empty list the whole view is hidden; otherwise the options are replaced and the
     * selection reset to null, so the add button ends disabled with "Select Checklist" as its
     * title.
     */
    public void initTemplateChecklists(List<ITemplateChecklist> templateChecklists) {
        if (templateChecklists.isEmpty()) {
            view.setVisible(false);
        } else {
            view.setVisible(true);
            view.getTemplateChecklistSelect().setAcceptableValues(templateChecklists);
            view.getTemplateChecklistSelect().setValue(null);
        }

        updateAddButtonEnablement();
    }

    /**
     * Returns the reason the add button must stay disabled, or null when a checklist is selected;
     * the view treats null or empty as enabled.
     */
    private String getWhyAddButtonNotEnabled() {
        if (view.getTemplateChecklistSelect().getValue() == null) {
            return "Select Checklist";
        }
        return null;
    }

    private void updateAddButtonEnablement() {
        String whyNot = getWhyAddButtonNotEnabled();
        view.setAddButtonEnabled(whyNot);
    }

    void addButtonClicked() {
        // The id is read now, before the dialog opens, so the confirmed request uses the checklist
        // selected at click time; a selection must exist, which the add button keeps by being
        // disabled while none is chosen.
        final int templateChecklistId = view.getTemplateChecklistSelect().getValue().getId();

        updateAddButtonEnablement();

        // On success the browser is reloaded first, then the wrapped callback that the context
        // built from the error handler's default runs.
        AsyncCallbackWrapper callbackWrapper = new AsyncCallbackWrapper<Void>(context.refreshAfter(errorHandler.defaultError())) {
            @Override
            public void onSuccess(Void result) {
                WebClientUtils.reloadBrowser();
                super.onSuccess(result);
            }
        };

        ConfirmDialog confirmPopup = new ConfirmDialog("Confirm Checklist Change", "Please confirm that you would like to add the checklist to this review.", "Confirm", "Cancel") {
            @Override
            protected void performOk() {
                super.performOk();
                // The request is sent only on confirm; cancelling sends nothing.
                api.addReviewChecklist(context.getModel().getReviewId(), templateChecklistId, callbackWrapper);
            }

            @Override
            protected void performCancel() {
                super.performCancel();
            }
        };

        confirmPopup.center();
    }
}
